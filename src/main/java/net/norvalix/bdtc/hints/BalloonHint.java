/*
 * Holds a balloon's text resource and alignment, which HintPage.showBalloons reads to show it as a
 * view; draw paints nothing on the canvas.
 */
package net.norvalix.bdtc.hints;

import android.graphics.Canvas;

import net.norvalix.bdtc.controller.Logic;

public final class BalloonHint implements Hint {

	private int textResId;
	private Align align = Align.TOP;

	@Override
	public void draw(final Canvas canvas, final Logic logic, final int hintFrame) {

	}

	public void setTextResId(final int textResId) {
		this.textResId = textResId;
	}

	public int getTextResId() {
		return textResId;
	}

	public Align getAlign() {
		return align;
	}

	public void setAlign(final Align align) {
		this.align = align;
	}

}
