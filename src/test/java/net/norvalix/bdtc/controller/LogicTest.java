package net.norvalix.bdtc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.EnumSet;
import java.util.function.BooleanSupplier;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.model.Options;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * G4: caves play through Logic as GameController drives it. The activity is created but not
 * resumed, so no worker thread runs; the test runs the thread's loop itself: events, a tick, and
 * the frame the surface would get. Host.create builds it; the frame is where Logic decides game
 * over, so the test draws it into a bitmap itself.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogicTest {

    /**
     * These are the substates in which the surface would get a frame.
     */
    private static final EnumSet<SubState> PLAYING = EnumSet.of(SubState.COVER, SubState.UNCOVER,
            SubState.BIRTH, SubState.GAMEPLAY, SubState.AFTERCAVE);

    /**
     * This bitmap takes the frames the surface would get.
     */
    private final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
    private GameController controller;
    private Logic logic;

    @Before
    public void createGame() {
        controller = Host.create();
        // Difficulty 0 uses the first of the three times and diamond counts that cave() writes.
        Options.getInstance().setDifficulty(0);
    }

    /**
     * A cave in the packs' format (variant 4): steel round a field of dirt, Rockford at (1,3), a
     * boulder at (2,2) over the cell he digs first, two diamonds at (3,3) and (4,3), both needed,
     * and the outbox at (5,3).
     */
    private static byte[] cave(int time) throws IOException {
        String[] rows = {
            "WWWWWWWWWW",
            "W........W",
            "W.O......W",
            "WR.ddX...W",
            "W........W",
            "WWWWWWWWWW" };
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Variant 4, then width 10 and height 6; Logic still indexes cells 40 to a row.
        out.writeByte(4);
        out.writeByte(10);
        out.writeByte(rows.length);
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                out.writeByte(c == 'W' ? Logic.STEEL_WALL : c == 'R' ? Logic.ROCKFORD
                        : c == 'O' ? Logic.BOULDER : c == 'd' ? Logic.DIAMOND
                        : c == 'X' ? Logic.OUTBOX : Logic.DIRT);
            }
        }
        // Variant 4 carries three cave times and three diamond counts, one for each difficulty.
        for (int v : new int[] { time, time, time, 2, 2, 2, 10, 15, 0, 0 }) {
            out.writeShort(v);
        }
        // initial fill, three seeds, four fill objects, four probabilities, variation seed
        out.write(new byte[] { Logic.DIRT, 1, 2, 3, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
        return bytes.toByteArray();
    }

    /** The free pack, with its caves' data replaced by this test's cave. */
    private static CavePackSource packWith(byte[] data) {
        // Every call but readRawBytes goes to the real pack; readRawBytes ignores its cave number,
        // so every cave is this test's cave.
        CavePackSource real = BDTC.caveSets[0];
        return (CavePackSource) Proxy.newProxyInstance(LogicTest.class.getClassLoader(),
                new Class<?>[] { CavePackSource.class },
                (p, m, args) -> "readRawBytes".equals(m.getName()) ? data : m.invoke(real, args));
    }

    /** Starts the cave as New Game does once a cave is chosen. */
    private void start(CavePackSource pack, int caveNum) {
        logic = Host.startCave(pack, caveNum);
        assertEquals(SubState.UNCOVER, logic.getSubState());
    }

    private void tick() {
        // This order follows the worker loop: events, then a tick, then the frame.
        Host.call(controller, "processEvents");
        Host.call(controller, "doTick");
        // The frame is where Logic decides game over, so skipping the draw would stall the
        // substate.
        if (PLAYING.contains(logic.getSubState())) {
            logic.doDraw(canvas);
        }
    }

    private boolean until(BooleanSupplier done, int ticks) {
        // The condition is tested before every tick; the result says whether it held within the
        // limit.
        for (int i = 0; i < ticks && !done.getAsBoolean(); i++) {
            tick();
        }
        return done.getAsBoolean();
    }

    private int cell(int x, int y) {
        return ((byte[]) Host.get(logic, "caveObjects"))[y * 40 + x];
    }

    private int rockfordAt() {
        return (Integer) Host.get(logic, "rockfordY") * 40 + (Integer) Host.get(logic, "rockfordX");
    }

    /** Holds the key until Rockford stands on the cell, then lets go. */
    private void walk(int keyCode, int x, int y) {
        controller.onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        assertTrue("Rockford never reached " + x + "," + y, until(() -> rockfordAt() == y * 40 + x, 200));
        controller.onKeyUp(keyCode, new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        // One more tick so the key release is handled before the next walk starts.
        tick();
    }

    @Test
    public void cavePlaysFromDiggingToTheNextCave() throws IOException {
        start(packWith(cave(100)), 1);
        assertTrue(until(() -> logic.getSubState() == SubState.GAMEPLAY, 3000));
        assertEquals(2, Host.get(logic, "numLives"));
        assertEquals(2, logic.getDiamondsRequired());

        walk(KeyEvent.KEYCODE_DPAD_RIGHT, 2, 3);
        // The cell Rockford left is empty, and the boulder has not moved yet.
        assertEquals(Logic.SPACE, cell(1, 3));
        assertEquals(Logic.BOULDER, cell(2, 2));

        walk(KeyEvent.KEYCODE_DPAD_RIGHT, 3, 3);
        assertEquals(1, Host.get(logic, "haveDiamonds"));
        // the points fly to the score on the HUD and count when they arrive
        assertTrue(until(() -> logic.getScore() == 10, 30));
        // One of the two diamonds needed, so the outbox stays shut.
        assertFalse((Boolean) Host.get(logic, "outboxActivated"));
        // the dug cell under the boulder was left empty: it falls and lands on the dirt below
        assertTrue(until(() -> cell(2, 3) == Logic.BOULDER, 20));
        assertEquals(Logic.SPACE, cell(2, 2));

        walk(KeyEvent.KEYCODE_DPAD_RIGHT, 4, 3);
        assertEquals(2, Host.get(logic, "haveDiamonds"));
        assertTrue(until(() -> logic.getScore() == 20, 30));
        // The second diamond opens the outbox.
        assertTrue((Boolean) Host.get(logic, "outboxActivated"));

        walk(KeyEvent.KEYCODE_DPAD_RIGHT, 5, 3);
        assertTrue(until(() -> logic.getSubState() == SubState.AFTERCAVE, 50));
        // the time left is counted into the score, then the next cave is uncovered
        assertTrue(until(() -> logic.getCaveNum() == 2, 3000));
        assertEquals(SubState.UNCOVER, logic.getSubState());
        // On top of the 20 points for the diamonds, the time left adds more than 50.
        assertTrue(logic.getScore() > 20 + 50);
        assertEquals(0, Host.get(logic, "haveDiamonds"));
        assertTrue(until(() -> logic.getSubState() == SubState.GAMEPLAY, 3000));
        // Cave 2 is the same test cave, so Rockford starts at (1,3) again with his lives
        // unchanged.
        assertEquals(Logic.ROCKFORD, cell(1, 3));
        assertEquals(2, Host.get(logic, "numLives"));
    }

    @Test
    public void timeRunningOutCostsLivesUntilTheGameIsOver() throws IOException {
        // A time of 3 runs out well before Rockford could reach the outbox.
        start(packWith(cave(3)), 1);
        // Lives go 2, 1, 0; only the last time-out ends the game.
        for (int lives = 2; lives >= 0; lives--) {
            assertTrue(until(() -> logic.getSubState() == SubState.GAMEPLAY, 3000));
            assertEquals(lives, Host.get(logic, "numLives"));
            assertTrue(until(() -> logic.getSubState() != SubState.GAMEPLAY, 500));
            // Each loss comes from gameTime reaching the cave time.
            assertEquals(0, logic.getCaveTime() - (Integer) Host.get(logic, "gameTime"));
            assertEquals(lives == 0, logic.isGameOver());
        }
        // After game over the Logic leaves every substate; the cave number stays at 1 because no
        // cave was finished.
        assertTrue(until(() -> logic.getSubState() == null, 3000));
        assertEquals(1, logic.getCaveNum());
    }

}
