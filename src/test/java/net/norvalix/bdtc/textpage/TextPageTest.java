/*
 * Checks the text pages shown in R.id.textPage: Help, About, the intro story, the zen page and the
 * outro. It covers their captions, their parsed content, their scrolling and their buttons.
 * shown() waits until a page under the caption has children, fails on any child text starting with
 * error, and counts its TileViews. timers() counts live Timer- threads, so a test can see TileView
 * timers end when their page goes.
 */
package net.norvalix.bdtc.textpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.controller.State;
import net.norvalix.bdtc.controller.SubState;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.layout.XmlLayoutBuilder;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.view.TileView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** G11: Help, About (scrolling), intro story, zen page and outro with fireworks. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextPageTest {

	private Host host;

	@After
	public void tearDown() throws InterruptedException {
		if (host != null) {
			host.close();
		}
	}

	private void start() {
		// Host.quiet is the setup action, run during start at a fixed 800 by 480 size.
		host = Host.start(Host::quiet, 800, 480);
	}

	/** Waits for the page under this caption, its data parsed into views; the number of its tiles (some). */
	private int shown(final String caption) {
		final ViewGroup container = (ViewGroup) Host.view(R.id.textContainer);
		// All three conditions are awaited together, because the caption can change before the
		// container is filled.
		Host.await(() -> Host.view(R.id.textPage).getVisibility() == View.VISIBLE
				&& caption.contentEquals(((TextView) Host.view(R.id.textCaption)).getText())
				&& container.getChildCount() > 0);
		int tiles = 0;
		for (int i = 0; i < container.getChildCount(); i++) {
			final View v = container.getChildAt(i);
			assertFalse(v instanceof TextView && ((TextView) v).getText().toString().startsWith("error"));
			tiles += v instanceof TileView ? 1 : 0;
		}
		assertTrue(tiles > 0);
		return tiles;
	}

	/** Live animation timers: each TileView runs one. */
	private static long timers() {
		// java.util.Timer threads take default names starting with Timer-, so this counts every
		// such thread in the JVM.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
	}

	/** Clicks the main menu's item that reads {@code text}. */
	private void choose(final int text) {
		Host.click(R.string.MenuName_MainMenu, BDTC.instance.getString(text));
	}

	@Test
	public void helpAboutAndIntroStory() throws Exception {
		start();
		// A string reference on a line of its own reads as that string.
		final LinearLayout box = new LinearLayout(BDTC.instance);
		new XmlLayoutBuilder(box, (BitmapCache) Host.read("bitmapCache"), R.style.Text).parse(
				new ByteArrayInputStream("<xml><text>\n  @string/Help\n</text></xml>".getBytes()));
		assertEquals(BDTC.instance.getString(R.string.Help), ((TextView) box.getChildAt(0)).getText().toString());

		// For example, a baseline of 2 with 3 About tiles expects 5 threads; any Help timer still
		// running would push the count past it.
		final long timers = timers();
		choose(R.string.Help);
		shown(BDTC.instance.getString(R.string.Help));
		Host.view(R.id.textButtonBack).performClick();

		choose(R.string.About);
		final int tiles = shown(BDTC.instance.getString(R.string.About));
		// Help's tiles left with its page, and their timers with them.
		Host.await(() -> timers() == timers + tiles);
		final ScrollView scroll = (ScrollView) Host.view(R.id.textScroll);
		// About scrolls on its own, and a positive scroll offset shows that it moved.
		Host.await(() -> scroll.getScrollY() > 0);
		Host.view(R.id.textButtonBack).performClick();

		// Turned on before New Game so that the intro story shows; Forward then turns it off and
		// moves on to the packs.
		Options.getInstance().setShowIntroStory(true);
		choose(R.string.NewGame);
		shown(BDTC.instance.getString(R.string.IntroStoryCaption));
		Host.view(R.id.textButtonForward).performClick();
		Host.showing(R.string.MenuName_CavePack);
		assertFalse(Options.getInstance().isShowIntroStory());
	}

	@Test
	public void zenPageAndOutroWithFireworks() {
		start();
		Host.toCave(0, Options.getInstance().getDifficulty());
		// Setting the sub-state on the controller shows the zen page directly, without playing up
		// to it.
		Host.controller().setSubState(SubState.ZEN_NEEDS_UNLOCKS);
		shown(BDTC.instance.getString(R.string.ZenNeedsUnlocksCaption));

		Host.controller().setSubState(SubState.OUTRO_STORY);
		// The outro takes the pack's caption, and the fireworks become visible with it.
		shown(BDTC.caveSets[0].getCaption(BDTC.instance.getResources()));
		Host.await(() -> Host.view(R.id.fireworks).getVisibility() == View.VISIBLE);

		// Forward hides both the page and the fireworks, and the state stays GAME.
		Host.view(R.id.textButtonForward).performClick();
		Host.await(() -> Host.view(R.id.textPage).getVisibility() == View.GONE
				&& Host.view(R.id.fireworks).getVisibility() == View.GONE);
		assertEquals(State.GAME, Host.read("state"));
	}
}
