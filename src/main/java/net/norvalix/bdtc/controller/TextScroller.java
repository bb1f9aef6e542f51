package net.norvalix.bdtc.controller;

import android.widget.ScrollView;

import net.norvalix.bdtc.R;
import net.norvalix.bdtc.textpage.TextPage;

/**
 * Scrolls the text page by two pixels.
 */
final class TextScroller implements Runnable
{
	/**
	 * The text page is read again on every run, so a page replaced or cleared after construction
	 * is picked up.
	 */
	final GameController screen;

	// Dependencies

	TextScroller(final GameController screen)
	{
		this.screen = screen;
	}

	// Implementation of the Runnable interface

	@Override
	public final void run()
	{
		TextPage textPage = screen.textPage;
		// The text page may not exist yet or may already be gone, and in that case the tick does
		// nothing.
		if (textPage != null)
		{
			// The page layout might not contain the textScroll view, which is why the result is
			// null-checked.
			ScrollView scroller = (ScrollView) textPage.getView().findViewById(R.id.textScroll);
			if (scroller != null)
				scroller.scrollBy(0, 2);
		}
	}
}
