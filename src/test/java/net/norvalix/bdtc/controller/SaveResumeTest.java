/*
 * Tests saving and resuming across two activities built one after the other within a single test.
 * A game is started with toCave and then advanced by moving the outbox under Rockford. It is left
 * either through the pause menu's Main Menu entry or simply by closing the Host. A new Host.start
 * then checks the main menu's first entry and what Continue Game plays. A save file that cannot be
 * read must leave New Game as that first entry.
 */
package net.norvalix.bdtc.controller;

import static net.norvalix.bdtc.Host.await;
import static net.norvalix.bdtc.Host.click;
import static net.norvalix.bdtc.Host.get;
import static net.norvalix.bdtc.Host.items;
import static net.norvalix.bdtc.Host.key;
import static net.norvalix.bdtc.Host.logic;
import static net.norvalix.bdtc.Host.playing;
import static net.norvalix.bdtc.Host.set;
import static net.norvalix.bdtc.Host.showing;
import static net.norvalix.bdtc.Host.shows;
import static net.norvalix.bdtc.Host.toCave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import java.io.OutputStream;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.model.Options;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

/**
 * G9: Main Menu in the pause menu saves the game; after the activity is built again Continue Game
 * resumes that cave, and stats, settings and revealed caves are still there.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveResumeTest {
    /**
     * Replaced midway by each test; tearDown closes only the last one.
     */
    private Host host;

    @After
    public void tearDown() throws InterruptedException {
        if (null != host) {
            host.close();
        }
    }

    @Test
    public void mainMenuSavesAndContinueResumesAfterARestart() throws Exception {
        host = Host.start(null, 0, 0);
        // Hints off, so no hint page covers the cave before the pause key is sent.
        Options.getInstance().setHintsType(Options.HINTS_NEVER);
        // Cave 11 at Intermediate; cave 12 is hidden until a game reaches it.
        assertFalse(BDTC.caveSets[0].isRevealed(11));
        // toCave takes a zero-based index: 10 is cave 11, and difficulty 1 is Intermediate.
        toCave(10, 1);
        // Rockford stands on the outbox: the cave is done and cave 12 starts.
        set(logic(), "outboxX", get(logic(), "rockfordX"));
        set(logic(), "outboxY", get(logic(), "rockfordY"));
        // Finishing cave 11 moves the game to cave 12, and the wait lasts until that cave is in
        // play.
        await(() -> 12 == logic().getCaveNum() && playing());
        key(KeyEvent.KEYCODE_MENU);
        // Entry 4 of the pause menu leads to the main menu and saves the game.
        click(R.string.MenuName_Paused, 4);
        showing(R.string.MenuName_MainMenu);
        host.close();

        host = Host.start(null, 0, 0);
        // The difficulty chosen for the saved game is still set after the rebuild.
        assertEquals(1, Options.getInstance().getDifficulty());
        assertTrue(BDTC.statsManager.isCaveCompleted(BDTC.caveSets[0], 11, 1));
        assertTrue(BDTC.caveSets[0].isRevealed(11));
        // A save is present, so the first entry changes from New Game to Continue Game.
        assertEquals("Continue Game", items().get(0));
        click(R.string.MenuName_MainMenu, 0);
        await(() -> playing());
        assertEquals(12, logic().getCaveNum());
        assertEquals(1, logic().getDifficulty());
        // The resumed game is in the same pack as caveSets[0].
        assertEquals("bde2", logic().getCavePack().getHexId());
    }

    @Test
    public void aGameLeftWithoutThePauseMenuResumesTheCaveItReached() throws Exception {
        host = Host.start(null, 0, 0);
        Options.getInstance().setHintsType(Options.HINTS_NEVER);
        toCave(10, 1);
        set(logic(), "outboxX", get(logic(), "rockfordX"));
        set(logic(), "outboxY", get(logic(), "rockfordY"));
        // No pause menu follows this point; the save that survives is the one written as cave 12
        // began.
        await(() -> 12 == logic().getCaveNum() && playing());
        // no Main Menu: what is kept is the save made as cave 12 began
        host.close();

        host = Host.start(null, 0, 0);
        // Entry 0 is taken to be Continue Game here, without checking its label.
        click(R.string.MenuName_MainMenu, 0);
        await(() -> playing());
        assertEquals(12, logic().getCaveNum());
    }

    @Test
    public void aGameSavedWhileAHintShowsResumes() throws Exception {
        host = Host.start(null, 0, 0);
        // Hints shown once, so cave 1 opens with its hint page.
        Options.getInstance().setHintsType(Options.HINTS_ONCE);
        toCave(0, 0);
        await(() -> shows(R.id.hintPage));
        key(KeyEvent.KEYCODE_MENU);
        click(R.string.MenuName_Paused, 4);
        // Continue in the same activity closes the hint's balloon; the hint was already shown.
        click(R.string.MenuName_MainMenu, "Continue Game");
        // Continuing closes the hint balloon, and the hint now counts as seen.
        await(() -> playing() && !shows(R.id.hintPage));
        key(KeyEvent.KEYCODE_MENU);
        click(R.string.MenuName_Paused, 4);
        showing(R.string.MenuName_MainMenu);
        host.close();

        host = Host.start(null, 0, 0);
        assertEquals("Continue Game", items().get(0));
        click(R.string.MenuName_MainMenu, 0);
        await(() -> playing());
        assertEquals(1, logic().getCaveNum());
        // After the rebuild the hint does not come back, because it was saved as already shown.
        assertFalse(shows(R.id.hintPage));
    }

    @Test
    public void unreadableSaveOffersNoContinue() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        // Eight arbitrary bytes written under the save file's name before launch make the save
        // unreadable.
        try (OutputStream out = context.openFileOutput("bdme2save", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        }
        host = Host.start(null, 0, 0);
        assertEquals("New Game", items().get(0));
    }
}
