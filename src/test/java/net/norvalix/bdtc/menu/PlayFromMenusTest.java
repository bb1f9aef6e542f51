package net.norvalix.bdtc.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.openfeint.api.ui.Dashboard;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.controller.GameController;
import net.norvalix.bdtc.controller.Logic;
import net.norvalix.bdtc.controller.State;
import net.norvalix.bdtc.controller.SubState;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.view.CaveButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * G3 and G7 from the main menu of a started BDTC: New Game through the intro story, pack, cave
 * and mode/difficulty menus into the cave; the pause menu's items. The static helpers play the
 * menus as a player does and serve the save and hint tests too.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayFromMenusTest {
    private Host host;

    @After
    public void tearDown() throws InterruptedException {
        if (null != host) {
            host.close();
        }
    }

    /**
     * Host.start, and a surface that gives the worker a canvas, as a device's does: Logic counts
     * its frames in doDraw, which runs only with a canvas (Robolectric's surface gives none).
     */
    public static Host start() throws ReflectiveOperationException {
        final Host host = Host.start();
        final Canvas canvas = new Canvas(Bitmap.createBitmap(BDTC.gameView.getWidth(),
                BDTC.gameView.getHeight(), Bitmap.Config.ARGB_8888));
        final Field f = GameController.class.getDeclaredField("surfaceHolder");
        f.setAccessible(true);
        f.set(BDTC.gameView.getController(), new ShadowSurfaceView.FakeSurfaceHolder() {
            @Override
            public Canvas lockCanvas() {
                return canvas;
            }
        });
        showing(R.string.MenuName_MainMenu);
        return host;
    }

    /**
     * Steps the game until done holds, two minutes of game time at most (Host.await's 30 s of wall
     * time run out on a loaded machine).
     */
    public static void until(final BooleanSupplier done) {
        for (int i = 0; i < 6000 && !done.getAsBoolean(); i++) {
            Host.step();
        }
        assertTrue(done.getAsBoolean());
    }

    public static String text(final int id) {
        return ((TextView) BDTC.instance.findViewById(id)).getText().toString();
    }

    public static boolean shows(final int id) {
        return View.VISIBLE == BDTC.instance.findViewById(id).getVisibility();
    }

    public static View item(final int i) {
        final GridView grid = (GridView) BDTC.instance.findViewById(R.id.menuContainer);
        return grid.getAdapter().getView(i, null, grid);
    }

    /** The words of the menu's items; a picture reads "[image]", a hidden place "". */
    public static List<String> items() {
        final List<String> words = new ArrayList<String>();
        final GridView grid = (GridView) BDTC.instance.findViewById(R.id.menuContainer);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            final View v = item(i);
            words.add(View.VISIBLE != v.getVisibility() ? ""
                    : v instanceof TextView ? ((TextView) v).getText().toString() : "[image]");
        }
        return words;
    }

    public static void showing(final int caption) {
        final String want = BDTC.instance.getString(caption);
        until(() -> shows(R.id.menuFrame) && want.equals(text(R.id.menuCaption)));
    }

    /** Waits for the menu under this caption and clicks its item i (a row's first child). */
    public static void click(final int caption, final int i) {
        showing(caption);
        final View v = item(i);
        (v instanceof LinearLayout ? ((LinearLayout) v).getChildAt(0) : v).performClick();
    }

    public static void button(final int id) {
        BDTC.instance.findViewById(id).performClick();
    }

    /** A key pressed for a few frames, then let go. */
    public static void key(final int code) {
        BDTC.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        for (int i = 0; i < 3; i++) {
            Host.step();
        }
        BDTC.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    public static Logic logic() {
        return (Logic) Host.read("logic");
    }

    public static boolean playing() {
        return State.GAME == Host.read("state") && SubState.GAMEPLAY == logic().getSubState();
    }

    /** The slider of the mode/difficulty menu moved to this difficulty, as a finger moves it. */
    public static void difficulty(final int d) {
        View v = ((LinearLayout) item(1)).getChildAt(1);
        while (!(v instanceof SeekBar)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        ((SeekBar) v).setProgress(d);
        until(() -> d == Options.getInstance().getDifficulty());
    }

    public static void newGame() {
        showing(R.string.MenuName_MainMenu);
        click(R.string.MenuName_MainMenu, items().indexOf("New Game"));
    }

    /** New Game (intro off), the first pack, the cave at this place, Forward, on to gameplay. */
    public static void toCave(final int place, final int difficulty) {
        Options.getInstance().setShowIntroStory(false);
        newGame();
        click(R.string.MenuName_CavePack, 0);
        click(R.string.MenuName_CaveSelection, place);
        showing(R.string.MenuName_GameModeDifficulty);
        difficulty(difficulty);
        button(R.id.menuButtonForward);
        until(PlayFromMenusTest::playing);
    }

    @Test
    public void newGameLeadsThroughTheMenusIntoTheChosenCave() throws Exception {
        host = start();
        assertTrue(Options.getInstance().isShowIntroStory());
        // The intro story; Back keeps it on, Forward turns it off and goes on to the packs.
        for (final int way : new int[] {R.id.textButtonBack, R.id.textButtonForward}) {
            newGame();
            until(() -> shows(R.id.textPage) && "The Story".equals(text(R.id.textCaption)));
            button(way);
        }
        showing(R.string.MenuName_CavePack);
        assertFalse(Options.getInstance().isShowIntroStory());
        button(R.id.menuButtonBack);
        newGame();
        click(R.string.MenuName_CavePack, 0);

        // Revealed caves only can be chosen; the secret cave is left out.
        showing(R.string.MenuName_CaveSelection);
        final boolean[] revealed = BDTC.caveSets[0].getRevealedFlags();
        for (int i = 0; i < 30; i++) {
            assertEquals("cave " + (i + 1), revealed[i], item(i).hasOnClickListeners());
        }
        assertFalse(item(11).hasOnClickListeners());
        assertFalse(item(30) instanceof CaveButton);
        click(R.string.MenuName_CaveSelection, 2);
        // Back from the mode menu returns to the caves.
        showing(R.string.MenuName_GameModeDifficulty);
        button(R.id.menuButtonBack);
        click(R.string.MenuName_CaveSelection, 2);

        showing(R.string.MenuName_GameModeDifficulty);
        assertTrue(shows(R.id.menuButtonForward));
        ((SegmentedTextToggleButton) ((LinearLayout) item(0)).getChildAt(1)).getChildAt(1)
                .performClick();
        until(() -> GameMode.ZEN == Options.getInstance().getGameMode());
        difficulty(2);
        assertEquals("Advanced", ((TextView) ((LinearLayout) item(1)).getChildAt(2)).getText()
                .toString());
        button(R.id.menuButtonForward);
        until(PlayFromMenusTest::playing);
        assertEquals(3, logic().getCaveNum());
        assertEquals(2, logic().getDifficulty());
        assertEquals(GameMode.ZEN, logic().getGameMode());
        assertFalse(shows(R.id.menuFrame));
    }

    @Test
    public void pauseMenuOffersItsItems() throws Exception {
        host = start();
        Options.getInstance().setHintsType(Options.HINTS_NEVER);
        toCave(0, 0);
        key(KeyEvent.KEYCODE_MENU);
        showing(R.string.MenuName_Paused);
        assertEquals(Arrays.asList("Continue", "Help", "Settings", "[image]", "Main Menu"), items());
        assertEquals(SubState.PAUSED_MENU, logic().getSubState());

        click(R.string.MenuName_Paused, 0);
        until(() -> PlayFromMenusTest.playing() && !shows(R.id.menuFrame));
        // Back in the pause menu continues too.
        key(KeyEvent.KEYCODE_MENU);
        showing(R.string.MenuName_Paused);
        key(KeyEvent.KEYCODE_BACK);
        until(() -> PlayFromMenusTest.playing() && !shows(R.id.menuFrame));

        key(KeyEvent.KEYCODE_MENU);
        click(R.string.MenuName_Paused, 1);
        until(() -> shows(R.id.textPage) && "Help".equals(text(R.id.textCaption)));
        button(R.id.textButtonBack);
        showing(R.string.MenuName_Paused);

        click(R.string.MenuName_Paused, 2);
        showing(R.string.MenuName_Settings);
        button(R.id.menuButtonBack);
        showing(R.string.MenuName_Paused);

        click(R.string.MenuName_Paused, 3);
        until(Dashboard::isOpen);
        Dashboard.close();
        until(() -> !(Boolean) Host.read("dashboardOpen"));

        click(R.string.MenuName_Paused, 4);
        showing(R.string.MenuName_MainMenu);
        assertEquals(State.MAIN_MENU, Host.read("state"));
        assertEquals("Continue Game", items().get(0));
    }
}
