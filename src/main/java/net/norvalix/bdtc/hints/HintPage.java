/*
 * Holds one page of hints and draws them in two passes: pass 0 advances the animation frame and
 * draws the tile arrows, and pass 1 draws every other hint. appliesTo decides whether the page
 * fits a control type. showBalloons puts the page's balloon text into the hintPage view, adding an
 * error balloon when the page has none.
 */
package net.norvalix.bdtc.hints;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.controller.Logic;
import net.norvalix.bdtc.model.ControlType;

public final class HintPage {

	private List hints = new ArrayList();
	private int frame;
	private ControlType controlType;

	public void addHint(final Hint hint) {
		hints.add(hint);
	}

	public void drawHints(final Canvas canvas, final Logic logic, final int pass) {
		if (0 == pass) {
			frame++;
			// The mask keeps the counter non-negative: past Integer.MAX_VALUE the increment wraps
			// to MIN_VALUE, which the mask turns into 0.
			frame &= Integer.MAX_VALUE;
		}

		final Iterator it = this.hints.iterator();
		while (it.hasNext()) {
			final Hint hint = (Hint) it.next();
			// Pass values other than 0 and 1 draw nothing.
			if (0 == pass ? hint instanceof TileArrowHint : 1 == pass
					&& !(hint instanceof TileArrowHint)) {
				hint.draw(canvas, logic, frame);
			}
		}
	}

	public void setControlType(final ControlType controlType) {
		this.controlType = controlType;
	}

	public boolean appliesTo(final ControlType controlType) {
		Log.d("BDTC", "this.controlType=" + this.controlType + "  controlType="
				+ controlType);
		// A page with no control type applies to all; otherwise the argument must be non-null and
		// equal to it.
		return null == this.controlType ? true : controlType
				.equals(this.controlType);
	}

	public void showBalloons(final Resources res) {
		int n = 0;
		Iterator it = this.hints.iterator();
		while (it.hasNext()) {
			if (it.next() instanceof BalloonHint) {
				n++;
			}
		}
		if (0 == n) {
			Log.e("BDTC", "no balloon found on page");
			final BalloonHint errorHint = new BalloonHint();
			errorHint.setAlign(Align.TOP);
			errorHint.setTextResId(R.string.ErrorBalloonNotFound);
			// The error balloon stays in the list, so later calls find it and do not add another.
			this.addHint(errorHint);
		}
		it = this.hints.iterator();
		while (it.hasNext()) {
			final Object o = it.next();
			if (o instanceof BalloonHint) {
				final BalloonHint bh = (BalloonHint) o;
				Log.d("BDTC", "displaying balloon with text: "
						+ res.getString(bh.getTextResId()));
				final ViewGroup layout = (ViewGroup) BDTC.gameView
						.getRootView().findViewById(R.id.hintPage);
				// Each balloon clears the layout before adding its own view, so with several
				// balloons only the last stays shown.
				layout.removeAllViews();

				final Align align = bh.getAlign();
				Log.d("BDTC", "align=" + align);
				// Any alignment other than TOP or CENTER, null included, picks the bottom layout.
				final int layoutId = Align.TOP.equals(align) ? R.layout.inflated_balloon_top
						: Align.CENTER.equals(align) ? R.layout.inflated_balloon_center
								: R.layout.inflated_balloon_bottom;
				layout.addView(BDTC.inflater.inflate(layoutId, layout, false));

				((TextView) layout.findViewById(R.id.hintText)).setText(
						Html.fromHtml(res.getString(bh.getTextResId())),
						TextView.BufferType.SPANNABLE);
				layout.setVisibility(View.VISIBLE);
			}
		}
	}

}
