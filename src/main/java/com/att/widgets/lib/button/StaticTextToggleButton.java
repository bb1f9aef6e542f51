/*
 * Toggle button that shows one fixed label whatever its checked state, taken from android:text in
 * XML, and greys its text when disabled.
 */
package com.att.widgets.lib.button;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ToggleButton;

import com.att.widgets.lib.Resources2;

public class StaticTextToggleButton extends ToggleButton {

	public StaticTextToggleButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Runs init, which subclasses override, while this constructor is still running; the label
		// from XML then replaces the empty one that init sets.
		init(context);
		// Reads android:text straight from the XML, a string resource resolved, so the label
		// replaces the default on and off texts.
		String namespace = getResources().getString(Resources2.Strings.androidNamespace);
		int labelId = attrs.getAttributeResourceValue(namespace, "text", 0);
		// A zero id means the text is a literal or missing; a null result leaves the label as init
		// left it.
		String label = labelId != 0 ? getResources().getString(labelId) : attrs.getAttributeValue(namespace, "text");
		if (label != null) {
			setLabel(label);
		}
	}

	protected void init(Context context) {
		setLabel("");
		setBackgroundResource(Resources2.Drawables.staticTextToggleButton);
	}

	public void setLabel(String label) {
		super.setText(label);
		setTextOn(label);
		setTextOff(label);
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {
		super.setBackgroundDrawable(d);
	}

	@Override
	public void setBackgroundResource(int resid) {
		super.setBackgroundResource(resid);
	}

	@Override
	public void setEnabled(boolean enabled) {
		// Black text when enabled, gray when disabled.
		setTextColor(enabled ? Color.BLACK : Color.GRAY);
		super.setEnabled(enabled);
	}
}
