/*
 * Toggle button with its own background that skips the parent init, so no empty label or parent
 * background is applied, and that is at least 150 pixels wide.
 */
package com.att.widgets.lib.button;

import android.content.Context;
import android.util.AttributeSet;

import com.att.widgets.lib.Resources2;

public class TextToggleButton extends ImageToggleButton {

	public TextToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected final void init(Context context) {
		backgroundDrawable = getResources().getDrawable(Resources2.Drawables.textToggleButton);
		setBackgroundDrawable(backgroundDrawable);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With a 40-pixel minimum height and a text size of 20, the height is 40.
		int height = (int) Math.max(backgroundDrawable.getMinimumHeight(), getTextSize());
		setMeasuredDimension(Math.max(backgroundDrawable.getMinimumWidth(), 150), height);
	}
}
