/*
 * Launches the library's example activity and checks that each widget id inflates to its library
 * class. It also checks the slider's starting value and draws the zoom view into a bitmap to check
 * one pixel. Native graphics mode makes that drawing produce real pixels.
 */
package com.att.widgets.lib.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.control.SliderControl;
import com.att.widgets.lib.control.SwitchControl;
import com.att.widgets.lib.datetime.TimePicker;
import com.att.widgets.lib.dropdown.DropDown;
import com.att.widgets.lib.edittext.EditableTextField;
import com.att.widgets.lib.edittext.SearchTextField;
import com.att.widgets.lib.edittext.SimpleTextField;
import com.att.widgets.lib.zoom.ZoomControl;

import net.norvalix.bdtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** Runs the library's example: every widget inflates from its layout and the screen draws. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetExampleTest {

	@Test
	public void exampleShowsEveryWidget() {
		// setup() runs the activity through create, start and resume, so the layout is inflated
		// and measured before views are looked up.
		WidgetExample activity = Robolectric.buildActivity(WidgetExample.class).setup().get();
		assertTrue(activity.findViewById(R.id.lib_example_segments) instanceof SegmentedTextToggleButton);
		assertTrue(activity.findViewById(R.id.lib_example_slider) instanceof SliderControl);
		assertTrue(activity.findViewById(R.id.lib_example_switch) instanceof SwitchControl);
		assertTrue(activity.findViewById(R.id.lib_example_time_picker) instanceof TimePicker);
		assertTrue(activity.findViewById(R.id.lib_example_drop_down) instanceof DropDown);
		assertTrue(activity.findViewById(R.id.lib_example_editable_text_field) instanceof EditableTextField);
		assertTrue(activity.findViewById(R.id.lib_example_search_text_field) instanceof SearchTextField);
		assertTrue(activity.findViewById(R.id.lib_example_simple_text_field) instanceof SimpleTextField);
		assertTrue(activity.findViewById(R.id.lib_example_zoom_control) instanceof ZoomControl);
		// The slider starts at 5 in the example, compared within 0.001 because the value is a
		// float.
		assertEquals(5f, ((SliderControl) activity.findViewById(R.id.lib_example_slider)).getValue(), 0.001f);

		// The zoom view draws its image, centred: its top-left quarter is red.
		View zoomView = activity.findViewById(R.id.lib_zoom_view);
		// The bitmap takes the zoom view's laid-out size. Bitmap.createBitmap throws for a width
		// or height of 0, so the view must already be laid out.
		Bitmap bitmap = Bitmap.createBitmap(zoomView.getWidth(), zoomView.getHeight(), Bitmap.Config.ARGB_8888);
		zoomView.draw(new Canvas(bitmap));
		// The point 20 px left of centre and 20 px down falls in the top-left quarter of the
		// centred image.
		assertEquals(0xFFC83C3C, bitmap.getPixel(zoomView.getWidth() / 2 - 20, 20));
	}
}
