/*
 * Radio button that, in both constructors, replaces the button image from XML or style with the
 * library's radio drawable once the platform constructor returns.
 */
package com.att.widgets.lib.button;

import android.content.Context;
import android.util.AttributeSet;

import com.att.widgets.lib.Resources2;

public class RadioButton extends android.widget.RadioButton {

	public RadioButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setButtonDrawable(Resources2.Drawables.radioButton);
	}

	public RadioButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.setButtonDrawable(Resources2.Drawables.radioButton);
	}

}
