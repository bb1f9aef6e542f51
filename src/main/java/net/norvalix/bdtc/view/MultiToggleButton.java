/*
 * Composite view that treats the ToggleButtons in its list as one control: its width is the sum of
 * theirs, and its height is the tallest one. Both constructors call resetState, which empties the
 * list and sets checkedIndex to -1. Items are cast to ToggleButton, so any other type in the list
 * throws ClassCastException. With an empty list the view measures 0x0 and draws nothing.
 */
package net.norvalix.bdtc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

/**
 * Toggle button with two or more looks
 */
public class MultiToggleButton extends View {

	private List buttons = new ArrayList();
	private int checkedIndex = -1;

	public MultiToggleButton(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		resetState();
	}

	public MultiToggleButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		resetState();
	}

	private void resetState() {
		buttons.clear();
		checkedIndex = -1;
	}

	// draw all toggle buttons
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// Buttons are painted in list order onto this view's canvas, so later ones paint over
		// earlier ones where they overlap.
		for (final Object toggleButton : buttons) {
			final ToggleButton b = (ToggleButton) toggleButton;

			b.draw(canvas);
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		for (final Object toggleButton : buttons) {
			final ToggleButton b = (ToggleButton) toggleButton;

			// forceLayout only marks each button as needing layout on the next pass and does not
			// position it here.
			b.forceLayout();
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int width = 0;
		int height = 0;

		for (final Object toggleButton : buttons) {
			final ToggleButton b = (ToggleButton) toggleButton;

			// Each button is measured with this view's own specs unchanged. For example, buttons
			// of 60x40 and 80x50 give 140x50.
			b.measure(widthMeasureSpec, heightMeasureSpec);
			width += b.getMeasuredWidth();
			height = Math.max(height, b.getMeasuredHeight());
		}

		setMeasuredDimension(width, height);
	}
}
