/*
 * Switch built as a row of a left label, a check box drawn with the switch image, and a right
 * label, all configured from XML attributes. The enabled state lives in the check box, and the
 * labels turn black or gray to match it.
 */
package com.att.widgets.lib.control;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.att.widgets.lib.Resources2;

public class SwitchControl extends LinearLayout {

	private TextView	leftLabel;

	private CheckBox	toggle;

	private TextView	rightLabel;

	public SwitchControl(Context context, AttributeSet attrs) {
		super(context, attrs);

		TypedArray typedAtts = this.getContext().obtainStyledAttributes(attrs, Resources2.Styleables.switchControl);

		// Indexes 0 and 1 default to enabled and unchecked; the label texts are null when absent.
		boolean enabled = typedAtts.getBoolean(0, true);
		boolean checked = typedAtts.getBoolean(1, false);
		String leftText = typedAtts.getString(2);
		String rightText = typedAtts.getString(3);
		typedAtts.recycle();

		leftLabel = new TextView(getContext());
		leftLabel.setText(leftText);
		// Five pixels of padding separate each label from the switch.
		leftLabel.setPadding(0, 0, 5, 0);

		toggle = new CheckBox(getContext());
		toggle.setButtonDrawable(Resources2.Drawables.switchButton);
		toggle.setEnabled(enabled);
		toggle.setChecked(checked);
		toggle.setWidth(80);

		rightLabel = new TextView(getContext());
		rightLabel.setText(rightText);
		rightLabel.setPadding(5, 0, 0, 0);

		// isEnabled reads the check box, so the label color follows the enabled attribute rather
		// than the layout's own state.
		updateTextColor(isEnabled());

		this.addView(leftLabel);
		this.addView(toggle);
		this.addView(rightLabel);
	}

	private void updateTextColor(boolean enabled) {
		if (enabled) {
			leftLabel.setTextColor(Color.BLACK);
			rightLabel.setTextColor(Color.BLACK);
		} else {
			leftLabel.setTextColor(Color.GRAY);
			rightLabel.setTextColor(Color.GRAY);
		}
	}

	public boolean isEnabled() {
		return toggle.isEnabled();
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		toggle.setEnabled(enabled);
		updateTextColor(enabled);
	}

}
