/*
 * Toggle button sized to the minimum size of its current background, which is held in a field that
 * the background setters here keep up to date.
 */
package com.att.widgets.lib.button;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.att.widgets.lib.Resources2;

public class ImageToggleButton extends StaticTextToggleButton {

	/**
	 * Declared without an initializer, so the value set by init during the superclass constructor
	 * is not reset afterwards.
	 */
	protected Drawable backgroundDrawable;

	public ImageToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void init(Context context) {
		// The superclass init calls setBackgroundResource, which lands in the override below and
		// sets this field before the line after it replaces that value.
		super.init(context);
		backgroundDrawable = getResources().getDrawable(Resources2.Drawables.imageToggleButton);
		setBackgroundDrawable(backgroundDrawable);
	}

	@Override
	public final void setLabel(String label) {
		super.setLabel(label);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(backgroundDrawable.getMinimumWidth(), backgroundDrawable.getMinimumHeight());
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
		backgroundDrawable = d;
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
		backgroundDrawable = getBackground();
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
	}

}
