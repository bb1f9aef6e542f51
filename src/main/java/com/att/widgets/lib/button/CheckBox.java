/*
 * Check box whose button image is chosen once, while the constructor runs, from a boolean styled
 * attribute: the alternate drawable when it is true, the standard drawable otherwise.
 */
package com.att.widgets.lib.button;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.att.widgets.lib.Resources2;

public class CheckBox extends android.widget.CheckBox {

	private boolean	useAlternate	= false;

	public CheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyAttributes(attrs);
	}

	public CheckBox(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		applyAttributes(attrs);
	}

	private void applyAttributes(AttributeSet attrs) {
		TypedArray typedAtts = this.getContext().obtainStyledAttributes(attrs, Resources2.Styleables.checkBox);

		// Index 0 of the checkBox styleable; an absent attribute reads as false, which gives the
		// standard drawable.
		useAlternate = typedAtts.getBoolean(0, false);
		typedAtts.recycle();

		if (useAlternate) {
			this.setButtonDrawable(Resources2.Drawables.checkBoxAlternate);
		} else {
			this.setButtonDrawable(Resources2.Drawables.checkBox);
		}
	}
}
