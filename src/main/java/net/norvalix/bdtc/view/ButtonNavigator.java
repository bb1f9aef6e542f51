package net.norvalix.bdtc.view;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import net.norvalix.bdtc.R;

/**
 * Shows or hides back/forward navigation buttons
 */
public abstract class ButtonNavigator {

	private int navigationFlags;

	/**
	 * Updates back/forward buttons visibility
	 * 
	 * @param alternateView
	 *            layout containing the navigation buttons
	 */
	protected final void updateButtons(final ViewGroup alternateView) {
		// Bit 0x01 controls the back button and label, and bit 0x02 the forward ones. Any other
		// bits are ignored.
		final boolean back = (navigationFlags & 0x01) != 0;
		final boolean forward = (navigationFlags & 0x02) != 0;

		final int buttonVisibility = back ? View.VISIBLE : View.INVISIBLE;
		final int textVisibility = forward ? View.VISIBLE : View.INVISIBLE;

		// set visibility of back and forward buttons with their labels
		alternateView.findViewById(R.id.menuButtonBack).setVisibility(buttonVisibility);
		alternateView.findViewById(R.id.textButtonBack).setVisibility(buttonVisibility);

		alternateView.findViewById(R.id.menuButtonForward).setVisibility(textVisibility);
		alternateView.findViewById(R.id.textButtonForward).setVisibility(textVisibility);

		Log.d("BDTC", "back button visible:    " + (buttonVisibility == View.VISIBLE));
		Log.d("BDTC", "forward button visible: " + (textVisibility == View.VISIBLE));
	}

	/**
	 * Sets navigation flags
	 * 
	 * @param navigationFlags
	 *            bitmask, 0x01 shows back, 0x02 shows forward
	 */
	protected final void setNavigationFlags(final int navigationFlags) {
		this.navigationFlags = navigationFlags;
	}
}
