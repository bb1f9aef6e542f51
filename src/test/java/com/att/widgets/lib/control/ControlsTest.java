/*
 * Robolectric tests of the slider and switch controls, each built from attribute sets.
 * SliderControl maps its float value onto an inner SeekBar with 1000 steps, so progress equals
 * 1000 * (value - min) / (max - min). Moving the bar updates the value and calls the control's
 * click listener. SwitchControl lays out a left label, a checkbox toggle and a right label, and
 * passes its enabled state down to them.
 */
package com.att.widgets.lib.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import com.att.widgets.lib.Resources2;

import net.norvalix.bdtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** L2 slider and L4 switch. */
@RunWith(RobolectricTestRunner.class)
public class ControlsTest {

	/**
	 * JUnit creates a new instance for each test method, so each test gets a fresh activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/**
	 * Builds a slider from min, max and starting value given as string attributes.
	 */
	private SliderControl slider(String min, String max, String value) {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.lib_min, min)
				.addAttribute(R.attr.lib_max, max).addAttribute(R.attr.lib_value, value).build();
		return new SliderControl(activity, attrs);
	}

	@Test
	public void sliderMapsItsValueOntoTheSeekBarAndReportsChanges() {
		SliderControl slider = slider("0", "100", "25");
		SeekBar bar = (SeekBar) slider.findViewById(Resources2.Ids.seekBar);
		assertEquals(1000, bar.getMax());
		// Worked example: value 25 in the range 0 to 100 gives 1000 * 25 / 100 = 250.
		assertEquals(250, bar.getProgress());
		assertEquals(25f, slider.getValue(), 0.001f);

		final View[] clicked = new View[1];
		slider.setOnClickListener(v -> clicked[0] = v);
		// Progress 500 maps back to 500 / 1000 * 100 = 50, and the listener receives the slider
		// itself.
		bar.setProgress(500);
		assertSame(slider, clicked[0]);
		assertEquals(50f, slider.getValue(), 0.001f);
	}

	@Test
	public void sliderValueRules() {
		// A starting value outside the range falls back to the minimum.
		SliderControl outside = slider("10", "20", "30");
		assertEquals(10f, outside.getValue(), 0.001f);
		// The fallback value of 10 sits at the minimum, so the bar shows progress 0.
		assertEquals(0, ((SeekBar) outside.findViewById(Resources2.Ids.seekBar)).getProgress());

		// As the game sets it up: steps 0 to 4 on the bar, each read back as 1000 * value / range.
		SliderControl slider = slider("0", "100", "0");
		slider.resetMinValue();
		slider.setMaxValue(4);
		slider.setOnClickListener(v -> { });
		((SeekBar) slider.findViewById(Resources2.Ids.seekBar)).setProgress(3);
		// Worked example: progress 3 with range 0 to 4 reads back as 3 * 4 / 1000 = 0.012, and
		// 1000 * 0.012 / 4 rounds to 3.
		assertEquals(3, Math.round(1000 * slider.getValue() / (slider.getMaxValue() - slider.getMinValue())));
	}

	@Test
	public void switchShowsLabelsAroundTheToggleAndFollowsEnabled() {
		AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.lib_enabled, "false")
				.addAttribute(R.attr.lib_checked, "true").addAttribute(R.attr.lib_leftText, "Off")
				.addAttribute(R.attr.lib_rightText, "On").build();
		SwitchControl control = new SwitchControl(activity, attrs);
		// Children are ordered left label, toggle, right label.
		TextView left = (TextView) control.getChildAt(0);
		CheckBox toggle = (CheckBox) control.getChildAt(1);
		TextView right = (TextView) control.getChildAt(2);
		assertEquals("Off", left.getText().toString());
		assertEquals("On", right.getText().toString());
		assertTrue(toggle.isChecked());
		assertFalse(control.isEnabled());
		// While the control is disabled its labels are gray, and after enabling they turn black.
		assertEquals(Color.GRAY, right.getCurrentTextColor());

		control.setEnabled(true);
		assertTrue(toggle.isEnabled());
		assertEquals(Color.BLACK, left.getCurrentTextColor());
		// Clicking the enabled toggle flips it from checked to unchecked.
		toggle.performClick();
		assertFalse(toggle.isChecked());
	}
}
