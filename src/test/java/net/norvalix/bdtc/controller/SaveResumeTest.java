package net.norvalix.bdtc.controller;

import static net.norvalix.bdtc.menu.PlayFromMenusTest.click;
import static net.norvalix.bdtc.menu.PlayFromMenusTest.items;
import static net.norvalix.bdtc.menu.PlayFromMenusTest.key;
import static net.norvalix.bdtc.menu.PlayFromMenusTest.logic;
import static net.norvalix.bdtc.menu.PlayFromMenusTest.playing;
import static net.norvalix.bdtc.menu.PlayFromMenusTest.showing;
import static net.norvalix.bdtc.menu.PlayFromMenusTest.start;
import static net.norvalix.bdtc.menu.PlayFromMenusTest.toCave;
import static net.norvalix.bdtc.menu.PlayFromMenusTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.KeyEvent;

import java.io.OutputStream;
import java.lang.reflect.Field;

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
    private Host host;

    @After
    public void tearDown() throws InterruptedException {
        if (null != host) {
            host.close();
        }
    }

    private static void set(final String name, final Object value) throws Exception {
        final Field f = Logic.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(logic(), value);
    }

    private static Object get(final String name) throws Exception {
        final Field f = Logic.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(logic());
    }

    @Test
    public void mainMenuSavesAndContinueResumesAfterARestart() throws Exception {
        host = start();
        Options.getInstance().setHintsType(Options.HINTS_NEVER);
        // Cave 11 at Intermediate; cave 12 is hidden until a game reaches it.
        assertFalse(BDTC.caveSets[0].isRevealed(11));
        toCave(10, 1);
        // Rockford stands on the outbox: the cave is done and cave 12 starts.
        set("outboxX", get("rockfordX"));
        set("outboxY", get("rockfordY"));
        until(() -> 12 == logic().getCaveNum() && playing());
        key(KeyEvent.KEYCODE_MENU);
        click(R.string.MenuName_Paused, 4);
        showing(R.string.MenuName_MainMenu);
        host.close();

        host = start();
        assertEquals(1, Options.getInstance().getDifficulty());
        assertTrue(BDTC.statsManager.isCaveCompleted(BDTC.caveSets[0], 11, 1));
        assertTrue(BDTC.caveSets[0].isRevealed(11));
        assertEquals("Continue Game", items().get(0));
        click(R.string.MenuName_MainMenu, 0);
        until(() -> playing());
        assertEquals(12, logic().getCaveNum());
        assertEquals(1, logic().getDifficulty());
        assertEquals("bde2", logic().getCavePack().getHexId());
    }

    @Test
    public void unreadableSaveOffersNoContinue() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        try (OutputStream out = context.openFileOutput("bdme2save", Context.MODE_PRIVATE)) {
            out.write(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        }
        host = start();
        assertEquals("New Game", items().get(0));
    }
}
