/*
 * Image button that, while constructing, reads an enabled flag and a numbered background style
 * from XML, then sizes itself to its background's minimum size instead of following the parent's
 * measure specs.
 */
package com.att.widgets.lib.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.att.widgets.lib.Resources2;

public class ImageButton extends android.widget.ImageButton {

	public ImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public ImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(attrs);
	}

	private void applyAttributes(AttributeSet attrs) {
		TypedArray typedAtts = this.getContext().obtainStyledAttributes(attrs, Resources2.Styleables.imageButton);

		// Index 1 is the enabled flag, true when absent.
		super.setEnabled(typedAtts.getBoolean(1, true));

		// Index 0 selects a background; 0, an absent attribute or any value above 6 keeps the
		// background given by the platform style.
		switch (typedAtts.getInt(0, 0)) {
		case 1:
			this.setBackgroundResource(Resources2.Drawables.imageButtonStyle1);
			break;
		case 2:
			this.setBackgroundResource(Resources2.Drawables.imageButtonStyle2);
			break;
		case 3:
			this.setBackgroundResource(Resources2.Drawables.imageButtonStyle3);
			break;
		case 4:
			this.setBackgroundResource(Resources2.Drawables.imageButtonStyle4);
			break;
		case 5:
			this.setBackgroundResource(Resources2.Drawables.imageButtonStyle5);
			break;
		case 6:
			this.setBackgroundResource(Resources2.Drawables.imageButtonStyle6);
			break;
		case 0:
		default:
			break;
		}
		typedAtts.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		Drawable background = getBackground();
		// Both measure specs are ignored, so layout width or height settings do not change the
		// size.
		this.setMeasuredDimension(background.getMinimumWidth(), background.getMinimumHeight());
	}

}
