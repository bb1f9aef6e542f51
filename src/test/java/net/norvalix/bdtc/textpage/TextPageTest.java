package net.norvalix.bdtc.textpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.controller.ControlsTest;
import net.norvalix.bdtc.controller.State;
import net.norvalix.bdtc.controller.SubState;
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

	private ControlsTest.Game game;

	@After
	public void tearDown() {
		if (game != null) {
			game.stop();
		}
	}

	private View view(final int id) {
		return game.activity.findViewById(id);
	}

	/** Waits for the page under this caption; its data was parsed into views, tiles among them. */
	private void shown(final String caption) {
		final ViewGroup container = (ViewGroup) view(R.id.textContainer);
		game.until("page " + caption, () -> view(R.id.textPage).getVisibility() == View.VISIBLE
				&& caption.contentEquals(((TextView) view(R.id.textCaption)).getText())
				&& container.getChildCount() > 0);
		boolean tiles = false;
		for (int i = 0; i < container.getChildCount(); i++) {
			final View v = container.getChildAt(i);
			assertFalse(v instanceof TextView && ((TextView) v).getText().toString().startsWith("error"));
			tiles |= v instanceof TileView;
		}
		assertTrue(tiles);
	}

	/** Clicks the main menu's item that reads {@code text}. */
	private void choose(final int text) {
		game.showing(R.string.MenuName_MainMenu);
		final GridView grid = (GridView) view(R.id.menuContainer);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			final View v = grid.getAdapter().getView(i, null, grid);
			if (v instanceof TextView && game.activity.getString(text).contentEquals(((TextView) v).getText())) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no item " + game.activity.getString(text));
	}

	@Test
	public void helpAboutAndIntroStory() {
		game = new ControlsTest.Game(() -> { });
		choose(R.string.Help);
		shown(game.activity.getString(R.string.Help));
		view(R.id.textButtonBack).performClick();

		choose(R.string.About);
		shown(game.activity.getString(R.string.About));
		final ScrollView scroll = (ScrollView) view(R.id.textScroll);
		game.until("About scrolling", () -> scroll.getScrollY() > 0);
		view(R.id.textButtonBack).performClick();

		Options.getInstance().setShowIntroStory(true);
		choose(R.string.NewGame);
		shown(game.activity.getString(R.string.IntroStoryCaption));
		view(R.id.textButtonForward).performClick();
		game.showing(R.string.MenuName_CavePack);
		assertFalse(Options.getInstance().isShowIntroStory());
	}

	@Test
	public void zenPageAndOutroWithFireworks() {
		game = new ControlsTest.Game(() -> { });
		game.toCave();
		game.controller.setSubState(SubState.ZEN_NEEDS_UNLOCKS);
		shown(game.activity.getString(R.string.ZenNeedsUnlocksCaption));

		game.controller.setSubState(SubState.OUTRO_STORY);
		shown(BDTC.caveSets[0].getCaption(game.activity.getResources()));
		game.until("fireworks", () -> view(R.id.fireworks).getVisibility() == View.VISIBLE);

		view(R.id.textButtonForward).performClick();
		game.until("page closed", () -> view(R.id.textPage).getVisibility() == View.GONE
				&& view(R.id.fireworks).getVisibility() == View.GONE);
		assertEquals(State.GAME, game.state());
	}
}
