/*
 * Robolectric tests of the widget library's buttons, checked through the fill color of each
 * drawable's current state, text colors and measured widths. The first test uses the segmented
 * toggle from the WidgetExample layout: it checks that the group's checked index is exclusive and
 * that clicks are reported with the group itself. The second builds each button type from
 * attribute sets and checks the look each attribute selects.
 */
package com.att.widgets.lib.button;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;

import com.att.widgets.lib.example.WidgetExample;

import net.norvalix.bdtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** L1 segmented toggle and L3 buttons. */
@RunWith(RobolectricTestRunner.class)
public class ButtonsTest {

	/**
	 * Reads the fill color of the drawable's current state, which assumes that state is a
	 * GradientDrawable. Any other drawable throws ClassCastException and fails the test.
	 */
	private static int color(Drawable drawable) {
		return ((GradientDrawable) drawable.getCurrent()).getColor().getDefaultColor();
	}

	/**
	 * Builds an attribute set that holds the single given attribute.
	 */
	private static AttributeSet attrs(int attr, String value) {
		return Robolectric.buildAttributeSet().addAttribute(attr, value).build();
	}

	@Test
	public void segmentClickChecksOnlyThatSegmentAndPassesTheGroup() {
		Activity activity = Robolectric.buildActivity(WidgetExample.class).setup().get();
		SegmentedTextToggleButton group = (SegmentedTextToggleButton) activity.findViewById(R.id.lib_example_segments);
		final View[] clicked = new View[1];
		group.setOnClickListener(v -> clicked[0] = v);
		// The second segment, at index 1.
		ImageToggleButton two = (ImageToggleButton) group.getChildAt(1);

		two.performClick();
		// The listener receives the group, not the segment that was clicked.
		assertSame(group, clicked[0]);
		assertEquals(1, group.getCheckedIndex());
		assertEquals("Two", two.getText().toString());
		// The checked segment shows its checked background color.
		assertEquals(0xFF8EC3F0, color(two.getBackground()));

		// Exclusive: a second click on the checked segment keeps it checked; another segment
		// takes the check from it; an index out of range changes nothing.
		two.performClick();
		assertTrue(two.isChecked());
		group.getChildAt(2).performClick();
		assertFalse(two.isChecked());
		assertEquals(2, group.getCheckedIndex());
		group.setCheckedIndex(3);
		assertEquals(2, group.getCheckedIndex());
		// Disabling the group disables its segments too.
		group.setEnabled(false);
		assertFalse(two.isEnabled());
	}

	@Test
	public void buttonsTakeTheirLookFromTheirAttributes() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		CheckBox plain = new CheckBox(activity, null);
		// Setting lib_alternate to true switches the checked color of the box from green to blue.
		CheckBox alternate = new CheckBox(activity, attrs(R.attr.lib_alternate, "true"));
		plain.setChecked(true);
		alternate.setChecked(true);
		assertEquals(0xFF2E9E3E, color(plain.getButtonDrawable()));
		assertEquals(0xFF1E6EC8, color(alternate.getButtonDrawable()));

		// Style 3 and the disabled state both come from attributes. Once the button is enabled,
		// its background shows the style-3 color.
		ImageButton imageButton = new ImageButton(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.lib_style, "3").addAttribute(R.attr.lib_enabled, "false").build());
		assertFalse(imageButton.isEnabled());
		imageButton.setEnabled(true);
		assertEquals(0xFFC83C3C, color(imageButton.getBackground()));
		// Both measure specs are 0, which means UNSPECIFIED, so the measured width is the button's
		// own preferred width of 48.
		imageButton.measure(0, 0);
		assertEquals(48, imageButton.getMeasuredWidth());

		StaticTextButton textButton = new StaticTextButton(activity, attrs(R.attr.lib_style, "2"));
		// Style 2 gives black text, while a button with no attributes keeps white text.
		assertEquals(Color.BLACK, textButton.getCurrentTextColor());
		assertEquals(0xFF5E9E5E, color(textButton.getBackground()));
		// Styles outside 1 to 5 keep the look.
		textButton.applyStyle(7);
		assertEquals(Color.BLACK, textButton.getCurrentTextColor());
		assertEquals(Color.WHITE, new StaticTextButton(activity, null).getCurrentTextColor());

		TextToggleButton toggle = new TextToggleButton(activity, attrs(android.R.attr.text, "Sound"));
		// Toggling changes the background but keeps the label given in the text attribute.
		toggle.toggle();
		assertEquals("Sound", toggle.getText().toString());
		assertEquals(0xFFA5D6A7, color(toggle.getBackground()));
		toggle.measure(0, 0);
		// With unspecified specs the toggle measures 150 wide.
		assertEquals(150, toggle.getMeasuredWidth());

		// A label given as a string resource shows the string.
		assertEquals("Sound", new ImageToggleButton(activity, attrs(android.R.attr.text, "@string/Sfx")).getText().toString());

		RadioButton radio = new RadioButton(activity, null);
		// A checked radio button uses the same green as the plain checked box.
		radio.setChecked(true);
		assertEquals(0xFF2E9E3E, color(radio.getButtonDrawable()));
	}
}
