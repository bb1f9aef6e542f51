package net.norvalix.bdtc.cavepacks;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.Resources;

import java.io.EOFException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.controller.GameController;
import net.norvalix.bdtc.controller.Logic;
import net.norvalix.bdtc.controller.SubState;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.model.Options;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules the cave data rests on, read as the game reads it: GameController.startGame makes a
 * Logic for the chosen pack, cave and difficulty, and Logic.restartCave reads the cave through the
 * pack and RawResourceReader.
 */
@RunWith(RobolectricTestRunner.class)
public class CavePackDataTest {
    private GameController controller;
    private Resources resources;

    @Before
    public void createGame() {
        Robolectric.buildActivity(BDTC.class).create();
        controller = (GameController) BDTC.gameView.getController();
        resources = controller.getActivity().getResources();
        BitmapCache renderer = (BitmapCache) get(controller, "renderer");
        while (!renderer.isLoaded()) {
            renderer.loadNextBitmap();
        }
        renderer.configureForSize(800, 480);
        Options.getInstance().setHintsType(Options.HINTS_NEVER);
        Options.getInstance().setGameMode(GameMode.CLASSIC);
    }

    /** Starts the cave as Forward does in the mode/difficulty menu; the Logic it made. */
    private Logic start(CavePackSource pack, int caveNum, int difficulty) {
        Options.getInstance().setDifficulty(difficulty);
        try {
            for (Object[] f : new Object[][] {{"cavePack", pack}, {"caveNumber", caveNum},
                    {"resumeSavedGame", false}}) {
                Field field = GameController.class.getDeclaredField((String) f[0]);
                field.setAccessible(true);
                field.set(controller, f[1]);
            }
            Method m = GameController.class.getDeclaredMethod("startGame");
            m.setAccessible(true);
            m.invoke(controller);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return (Logic) get(controller, "logic");
    }

    /**
     * Each pack's file holds exactly getTotal() caves; every one starts (at the pack's hardest
     * difficulty, with time and diamonds to get), and a pack with five difficulties has caves of a
     * variant that carries five.
     */
    @Test
    public void eachPackStartsEveryCaveItsFileHolds() throws Exception {
        int[] totals = {31, 17, 20, 20, 15};
        for (int p = 0; p < BDTC.caveSets.length; p++) {
            CavePackSource pack = BDTC.caveSets[p];
            assertEquals(totals[p], pack.getLabels(resources).length);
            for (int cave = 1; cave <= totals[p]; cave++) {
                String at = pack.getHexId() + " cave " + cave;
                Logic logic = start(pack, cave, pack.getStride() - 1);
                assertEquals(at, SubState.UNCOVER, logic.getSubState());
                assertEquals(at, cave, logic.getCaveNum());
                assertTrue(at, logic.getCaveTime() > 0 && logic.getDiamondsRequired() > 0);
                assertTrue(at, pack.getStride() < 5 || pack.readRawBytes(resources, cave - 1)[0] >= 5);
            }
            try {
                pack.readRawBytes(resources, totals[p]);
                fail(pack.getHexId() + " holds more caves than it reads");
            } catch (EOFException expected) {
                // the file ends after the last cave
            }
        }
    }

    /** A cave with no entry ends in startGame's catch: no cave is started. */
    @Test
    public void caveWithoutEntryIsNotStarted() {
        CavePackSource pack = BDTC.caveSets[0];
        Logic logic = start(pack, 32, 0);
        assertEquals(32, logic.getCaveNum());
        assertNotEquals(SubState.UNCOVER, logic.getSubState());
    }

    /** The difficulty picks its own time and diamonds; an old variant has three of each. */
    @Test
    public void difficultyPicksTimeAndDiamonds() {
        int[][] got = new int[2][5];
        for (int d = 0; d < 5; d++) {
            Logic logic = start(BDTC.caveSets[0], 1, d);
            got[0][d] = logic.getCaveTime();
            got[1][d] = logic.getDiamondsRequired();
        }
        assertArrayEquals(new int[] {153, 141, 129, 117, 105}, got[0]);
        assertArrayEquals(new int[] {6, 7, 9, 10, 12}, got[1]);

        Logic old = start(BDTC.caveSets[1], 2, 2);
        assertEquals(125, old.getCaveTime());
        assertEquals(5, old.getDiamondsRequired());
    }


    @Test
    public void smokeTmp() throws Exception {
        android.app.Activity a = controller.getActivity();
        net.norvalix.bdtc.hints.TriggerParser tp = new net.norvalix.bdtc.hints.TriggerParser(resources);
        tp.parse(resources.openRawResource(net.norvalix.bdtc.R.raw.triggers));
        for (int p = 0; p < BDTC.caveSets.length; p++) {
            net.norvalix.bdtc.hints.TriggerSet ts = tp.getTriggerSet(BDTC.caveSets[p]);
            System.err.println("SMOKE set " + BDTC.caveSets[p].getHexId() + " " + ts);
            if (ts != null) for (int id = 1; id <= 3; id++) { net.norvalix.bdtc.hints.Trigger t = ts.getTrigger(id);
                System.err.println("SMOKE trigger " + id + " " + (t == null ? "-" : t.getPageCount() + " level " + t.getLevel())); }
        }
        int[] pages = {net.norvalix.bdtc.R.raw.help, net.norvalix.bdtc.R.raw.about, net.norvalix.bdtc.R.raw.intro_story, net.norvalix.bdtc.R.raw.zen_needs_unlocks,
            net.norvalix.bdtc.R.raw.bdvol1_outro_story, net.norvalix.bdtc.R.raw.bdvol2_outro_story, net.norvalix.bdtc.R.raw.bdckit_outro_story, net.norvalix.bdtc.R.raw.bdme1_outro_story, net.norvalix.bdtc.R.raw.bdme2_outro_story};
        for (int id : pages) {
            net.norvalix.bdtc.textpage.TextPage tpg = new net.norvalix.bdtc.textpage.TextPage(a, (BitmapCache) get(controller, "renderer"), "x", resources.openRawResource(id), 1);
            tpg.show();
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            android.view.ViewGroup c = (android.view.ViewGroup) a.findViewById(net.norvalix.bdtc.R.id.textContainer);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < c.getChildCount(); i++) { android.view.View v = c.getChildAt(i); sb.append(v instanceof android.widget.TextView ? "[" + ((android.widget.TextView) v).getText() + "]" : v.getClass().getSimpleName()).append(' '); }
            System.err.println("SMOKE page " + resources.getResourceEntryName(id) + " " + c.getChildCount() + ": " + sb);
        }
        Method pe = GameController.class.getDeclaredMethod("processEvents"); pe.setAccessible(true);
        Method dt = GameController.class.getDeclaredMethod("doTick"); dt.setAccessible(true);
        for (int p = 0; p < BDTC.caveSets.length; p++) {
            CavePackSource pack = BDTC.caveSets[p];
            for (int cave = 1; cave <= pack.getLabels(resources).length; cave++) {
                Logic logic = start(pack, cave, 0);
                boolean reached = false;
                for (int i = 0; i < 1500; i++) { pe.invoke(controller); dt.invoke(controller);
                    if (logic.getSubState() == SubState.GAMEPLAY) reached = true; }
                System.err.println("SMOKE play " + pack.getHexId() + " " + cave + " gameplay=" + reached + " alive=" + get(logic, "rockfordAlive") + " sub=" + logic.getSubState() + " rf=" + get(logic, "rockfordX") + "," + get(logic, "rockfordY") + " out=" + get(logic, "outboxX") + "," + get(logic, "outboxY"));
            }
        }
    }

    private static Object get(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
