/*
 * Drives a started game through its menus as a player would, using Host's static helpers to click
 * items, press buttons and keys, and wait for views. It then checks the cave, difficulty, mode and
 * state that the game logic reports. Each test starts its own Host through start() and tearDown
 * closes it, so no test relies on a screen another test left behind. The first test walks New Game
 * through the intro story, pack, cave and mode/difficulty menus into play. The second opens the
 * pause menu in a running cave, visits each item in turn and ends on the main menu.
 */
package net.norvalix.bdtc.menu;

import static net.norvalix.bdtc.Host.await;
import static net.norvalix.bdtc.Host.button;
import static net.norvalix.bdtc.Host.click;
import static net.norvalix.bdtc.Host.difficulty;
import static net.norvalix.bdtc.Host.item;
import static net.norvalix.bdtc.Host.items;
import static net.norvalix.bdtc.Host.key;
import static net.norvalix.bdtc.Host.logic;
import static net.norvalix.bdtc.Host.read;
import static net.norvalix.bdtc.Host.showing;
import static net.norvalix.bdtc.Host.shows;
import static net.norvalix.bdtc.Host.text;
import static net.norvalix.bdtc.Host.toCave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.openfeint.api.ui.Dashboard;

import java.util.Arrays;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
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

/**
 * G3 and G7 from the main menu of a started BDTC: New Game through the intro story, pack, cave
 * and mode/difficulty menus into the cave; the pause menu's items. Host plays the menus as a
 * player does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayFromMenusTest {
    /**
     * Set only by start(); it stays null if a test fails before starting, and tearDown allows for
     * that.
     */
    private Host host;

    @After
    public void tearDown() throws InterruptedException {
        if (null != host) {
            host.close();
        }
    }

    /** The start these tests share: a canvas on a surface of the view's size. */
    private void start() {
        // Every test calls this first, and all later static Host calls act on the Host it starts.
        host = Host.start(null, 0, 0);
    }

    @Test
    public void newGameLeadsThroughTheMenusIntoTheChosenCave() throws Exception {
        start();
        // A fresh start has the intro story on, and the loop below relies on New Game showing it.
        assertTrue(Options.getInstance().isShowIntroStory());
        // The intro story; Back keeps it on, Forward turns it off and goes on to the packs.
        for (final int way : new int[] {R.id.textButtonBack, R.id.textButtonForward}) {
            // New Game is opened on each pass. Back returns with the story still on, so the second
            // pass sees the story again before Forward leaves it.
            click(R.string.MenuName_MainMenu, "New Game");
            await(() -> shows(R.id.textPage) && "The Story".equals(text(R.id.textCaption)));
            button(way);
        }
        showing(R.string.MenuName_CavePack);
        assertFalse(Options.getInstance().isShowIntroStory());
        // With the story now off, New Game goes straight to the packs, where item 0 is the first
        // pack.
        button(R.id.menuButtonBack);
        click(R.string.MenuName_MainMenu, "New Game");
        click(R.string.MenuName_CavePack, 0);

        // Revealed caves only can be chosen; the secret cave is left out.
        showing(R.string.MenuName_CaveSelection);
        // For caves 1 to 30 (indexes 0 to 29), each button is clickable exactly when the pack's
        // revealed flag is set.
        final boolean[] revealed = BDTC.caveSets[0].getRevealedFlags();
        for (int i = 0; i < 30; i++) {
            assertEquals("cave " + (i + 1), revealed[i], item(i).hasOnClickListeners());
        }
        // Index 11 (the twelfth cave) must be unrevealed on this start, and position 30 holds no
        // cave button.
        assertFalse(item(11).hasOnClickListeners());
        assertFalse(item(30) instanceof CaveButton);
        // Item 2 is the third cave; the logic later reports cave 3, so item indexes are 0-based
        // while cave numbers are 1-based.
        click(R.string.MenuName_CaveSelection, 2);
        // Back from the mode menu returns to the caves.
        showing(R.string.MenuName_GameModeDifficulty);
        // Back from the mode menu returns to the caves, and the same cave is chosen again.
        button(R.id.menuButtonBack);
        click(R.string.MenuName_CaveSelection, 2);

        showing(R.string.MenuName_GameModeDifficulty);
        assertTrue(shows(R.id.menuButtonForward));
        ((SegmentedTextToggleButton) ((LinearLayout) item(0)).getChildAt(1)).getChildAt(1)
                .performClick();
        // The click on the second segment of the first row's toggle changes the mode. The option
        // changes through the UI, so it is awaited rather than asserted at once.
        await(() -> GameMode.ZEN == Options.getInstance().getGameMode());
        // Difficulty 2 must read Advanced in the third child of the second row.
        difficulty(2);
        assertEquals("Advanced", ((TextView) ((LinearLayout) item(1)).getChildAt(2)).getText()
                .toString());
        button(R.id.menuButtonForward);
        // Forward starts the cave. Cave, difficulty and mode must reach the logic unchanged, and
        // the menu frame must be gone.
        await(Host::playing);
        assertEquals(3, logic().getCaveNum());
        assertEquals(2, logic().getDifficulty());
        assertEquals(GameMode.ZEN, logic().getGameMode());
        assertFalse(shows(R.id.menuFrame));
    }

    @Test
    public void pauseMenuOffersItsItems() throws Exception {
        start();
        // Hints are off so that no hint balloon shows in the first cave while the pause menu is
        // under test.
        Options.getInstance().setHintsType(Options.HINTS_NEVER);
        toCave(0, 0);
        // MENU during play opens the pause menu and puts the logic in PAUSED_MENU.
        key(KeyEvent.KEYCODE_MENU);
        showing(R.string.MenuName_Paused);
        // The fourth item has no text and reads as [image]; the indexes 0 to 4 clicked below
        // follow this order.
        assertEquals(Arrays.asList("Continue", "Help", "Settings", "[image]", "Main Menu"), items());
        assertEquals(SubState.PAUSED_MENU, logic().getSubState());

        // Continue closes the menu and play resumes; the await checks both conditions together.
        click(R.string.MenuName_Paused, 0);
        await(() -> Host.playing() && !shows(R.id.menuFrame));
        // Back in the pause menu continues too.
        key(KeyEvent.KEYCODE_MENU);
        showing(R.string.MenuName_Paused);
        key(KeyEvent.KEYCODE_BACK);
        await(() -> Host.playing() && !shows(R.id.menuFrame));

        key(KeyEvent.KEYCODE_MENU);
        // Help opens a text page whose Back returns to the pause menu, as does Back from Settings.
        click(R.string.MenuName_Paused, 1);
        await(() -> shows(R.id.textPage) && "Help".equals(text(R.id.textCaption)));
        button(R.id.textButtonBack);
        showing(R.string.MenuName_Paused);

        click(R.string.MenuName_Paused, 2);
        showing(R.string.MenuName_Settings);
        button(R.id.menuButtonBack);
        showing(R.string.MenuName_Paused);

        // The image item opens the dashboard. The controller's dashboardOpen flag is awaited to
        // clear, so the next click lands on the pause menu.
        click(R.string.MenuName_Paused, 3);
        await(Dashboard::isOpen);
        Dashboard.close();
        await(() -> !(Boolean) read("dashboardOpen"));

        // Main Menu leaves the game: state becomes MAIN_MENU and the first item offers Continue
        // Game.
        click(R.string.MenuName_Paused, 4);
        showing(R.string.MenuName_MainMenu);
        assertEquals(State.MAIN_MENU, read("state"));
        assertEquals("Continue Game", items().get(0));
    }
}
