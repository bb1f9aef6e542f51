package net.norvalix.bdtc.hints;

import static net.norvalix.bdtc.Host.await;
import static net.norvalix.bdtc.Host.click;
import static net.norvalix.bdtc.Host.key;
import static net.norvalix.bdtc.Host.shows;
import static net.norvalix.bdtc.Host.steps;
import static net.norvalix.bdtc.Host.text;
import static net.norvalix.bdtc.Host.toCave;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.Bdme2CavePack;
import net.norvalix.bdtc.controller.State;
import net.norvalix.bdtc.model.ControlType;
import net.norvalix.bdtc.model.Options;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXException;

/**
 * G10: the first cave of the first pack holds trigger 1 on Rockford's birth cell; its pages show
 * as balloons for the control type, a direction key turns them, and the hints setting holds.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HintsTest {
    private Host host;

    @After
    public void tearDown() throws InterruptedException {
        // host stays null when a test never starts it, as the parsing test doesn't, or fails
        // before Host.start returns.
        if (null != host) {
            host.close();
        }
    }

    /** The first cave from the menus, by way of the pause menu's Main Menu if a game runs. */
    private static void playFirstCave() {
        // From a running game the menus are reached only through the pause menu, whose item 4 is
        // Main Menu.
        if (State.GAME == Host.read("state")) {
            key(KeyEvent.KEYCODE_MENU);
            click(R.string.MenuName_Paused, 4);
        }
        toCave(0, 0);
    }

    private static String balloon() {
        // Null means no balloon is up, so assertNull checks that no hint shows.
        return shows(R.id.hintPage) ? text(R.id.hintText) : null;
    }

    private static void pageTurnsTo(final String next) {
        // Waits 60 steps before the key so the page is past the span in which a key turns nothing.
        steps(60);
        key(KeyEvent.KEYCODE_DPAD_UP);
        // Objects.equals because next is null once the last page has turned and no balloon is
        // left.
        await(() -> java.util.Objects.equals(next, balloon()));
    }

    @Test
    public void triggerShowsItsPagesAsTheSettingSays() throws Exception {
        host = Host.start(null, 0, 0);
        final String welcome = RuntimeEnvironment.getApplication().getString(R.string.HintWelcome);
        final Options options = Options.getInstance();
        options.setControlType(ControlType.TOUCH_DRAG);
        options.setHintsType(Options.HINTS_NEVER);
        playFirstCave();
        // With hints off, still no balloon 30 steps into the cave.
        steps(30);
        assertNull(balloon());

        options.setHintsType(Options.HINTS_ONCE);
        playFirstCave();
        await(() -> welcome.equals(balloon()));
        // A key within the page's first second turns nothing.
        key(KeyEvent.KEYCODE_DPAD_UP);
        steps(10);
        assertEquals(welcome, balloon());
        // The next page is the touch-drag one; the pages of other control types are passed over.
        pageTurnsTo(RuntimeEnvironment.getApplication().getString(R.string.HintTouchDrag));
        pageTurnsTo(null);

        // HINTS_ONCE has already shown this trigger, so a second play of the cave shows nothing.
        playFirstCave();
        steps(30);
        assertNull(balloon());

        // HINTS_ALWAYS shows the trigger again after it was seen; the second page now follows the
        // d-pad control type.
        options.setHintsType(Options.HINTS_ALWAYS);
        options.setControlType(ControlType.DPAD_LEFT_HANDED);
        playFirstCave();
        await(() -> welcome.equals(balloon()));
        pageTurnsTo(RuntimeEnvironment.getApplication().getString(R.string.HintDpad));

        // A page draws its hints after an arrow as well.
        final Context context = RuntimeEnvironment.getApplication();
        final TriggerParser parser = new TriggerParser(context.getResources());
        parser.parse(triggers("<trigger id=\"5\"><page><arrow x=\"0.5\" y=\"0.5\" dir=\"n\"/>"
                + "<rectangle left=\"0\" top=\"0\" right=\"1\" bottom=\"0.1\" color=\"#FF00FF00\"/></page></trigger>"));
        // Color.GREEN is 0xFF00FF00, the rectangle's colour. Pixel (10,10) lies inside its edges,
        // which run from 0 to 1 across and from 0 to 0.1 down.
        final Bitmap shot = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        parser.getTriggerSet(new Bdme2CavePack(context)).getTrigger(5).getPage(0)
                .drawHints(new Canvas(shot), Host.logic(), 1);
        assertEquals(Color.GREEN, shot.getPixel(10, 10));
    }

    private static InputStream triggers(final String trigger) {
        return new ByteArrayInputStream(("<xml><triggerset cavePackId=\"bde2\">" + trigger
                + "</triggerset></xml>").getBytes());
    }

    @Test
    public void levelIsOneBasedAndABalloonWithoutItsTextIsRefused() throws Exception {
        final Context context = RuntimeEnvironment.getApplication();
        final TriggerParser parser = new TriggerParser(context.getResources());
        // The XML level is one-based: level="2" reads back as 1.
        parser.parse(triggers("<trigger id=\"4\" level=\"2\"><page>"
                + "<balloon textRef=\"HintWelcome\"/></page></trigger>"));
        // Logic shows it only where its difficulty (0-based) equals the level.
        assertEquals(1, parser.getTriggerSet(new Bdme2CavePack(context)).getTrigger(4).getLevel());
        try {
            // A textRef naming no string makes parse throw, so fail() is reached only if parse
            // accepts it.
            parser.parse(triggers("<trigger id=\"4\"><page><balloon textRef=\"NoSuchText\"/>"
                    + "</page></trigger>"));
            fail();
        } catch (SAXException e) {
            // refused when read, not when shown
        }
    }
}
