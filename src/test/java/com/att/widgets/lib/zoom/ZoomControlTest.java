package com.att.widgets.lib.zoom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.att.widgets.lib.example.WidgetExample;

import net.norvalix.bdtc.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** L8 zoom: the button shows the slider, which zooms; dragging pans; the marker follows; the slider hides. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ZoomControlTest {

	/**
	 * A single-pointer event: down time 0, event time now, meta state 0.
	 */
	private static MotionEvent touch(int action, float x, float y) {
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0);
	}

	/** Where the (black) marker is drawn: its first pixel. */
	private static int markerX(View view) {
		// The scan runs row by row, left to right, so it finds the topmost row first; it needs
		// exactly opaque black, and gives -1 when no marker is drawn.
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		for (int y = 0; y < bitmap.getHeight(); y++) {
			for (int x = 0; x < bitmap.getWidth(); x++) {
				if (bitmap.getPixel(x, y) == 0xFF000000) {
					return x;
				}
			}
		}
		return -1;
	}

	@Test
	public void sliderZoomsDragPansMarkerFollowsAndSliderHides() throws InterruptedException {
		WidgetExample activity = Robolectric.buildActivity(WidgetExample.class).setup().get();
		ZoomControl control = (ZoomControl) activity.findViewById(R.id.lib_example_zoom_control);
		// A fresh state at level 0 starts the test from no zoom, whatever the example set.
		ZoomState state = new ZoomState();
		control.zoomView.setZoomState(state);
		control.zoomView.setZoomLevel(0);
		// The view has been laid out by setup, so its width is known here.
		int centre = control.zoomView.getWidth() / 2;
		int atOne = markerX(control.zoomView);

		control.zoomButton.performClick();
		// Showing the slider goes through posted work, so the looper is run first.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, control.slider.getVisibility());
		assertEquals(View.GONE, control.zoomButton.getVisibility());

		// The top of the slider is the highest zoom: twice the size, the marker twice as far out.
		control.slider.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 0));
		// At the top of the slider, a width of 1 scales to 2.
		assertEquals(2f, state.getScaledWidth(1f), 0.001f);
		int atTwo = markerX(control.zoomView);
		// The marker must lie more than 20 px further left of centre than at no zoom.
		assertTrue(centre - atTwo > centre - atOne + 20);

		// A drag pans by its length on the view over the zoom, whatever the image's pixel size.
		float panX = state.getPanX();
		// The finger drags 50 px to the left.
		control.zoomView.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 100));
		control.zoomView.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 100, 100));
		// The pan moves by the drag over the zoom over the view's width: for a 400 px view, 50 / 2
		// / 400 = 0.0625.
		assertEquals(panX + 50f / 2 / control.zoomView.getWidth(), state.getPanX(), 0.001f);
		// After the pan, the marker moves left of where it sat at twofold zoom.
		assertTrue(markerX(control.zoomView) < atTwo);

		// This is a real 4.5 s sleep; the idle then runs whatever the wait posted to the main
		// looper.
		Thread.sleep(4500);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, control.slider.getVisibility());
		assertEquals(View.VISIBLE, control.zoomButton.getVisibility());
		// The button comes back beside the thumb, at the top.
		int top = ((RelativeLayout.LayoutParams) control.zoomButton.getLayoutParams()).topMargin;
		// The thumb was left at the top, so the button's top margin falls in the slider's upper
		// quarter.
		assertTrue(top < control.slider.getHeight() / 4);
	}

	@Test
	public void viewAwayFromItsParentsCornerZoomsAnImageHandedInLaterOverItself() {
		ZoomView view = new ZoomView(Robolectric.buildActivity(WidgetExample.class).setup().get(), null);
		// The 100x100 view sits 40 px and 30 px from its parent's corner; drawing must not add
		// that offset.
		view.layout(40, 30, 140, 130);
		// Red, with a blue strip down its left fifth, which a twofold zoom on the centre leaves out.
		Bitmap image = Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888);
		image.eraseColor(Color.RED);
		for (int x = 0; x < 10; x++) {
			for (int y = 0; y < 50; y++) {
				image.setPixel(x, y, Color.BLUE);
			}
		}
		view.setBitmap(image);
		view.setZoomState(new ZoomState());
		view.setZoomLevel(0);
		Bitmap shown = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// The view draws in its own coordinates into a 100x100 bitmap.
		view.draw(new Canvas(shown));
		// With no zoom the 50 px image fills 100 px, so view x 10 is image x 5 (the blue strip)
		// and view x 90 is image x 45 (red).
		assertEquals(Color.BLUE, shown.getPixel(10, 50));
		assertEquals(Color.RED, shown.getPixel(90, 50));

		// At twofold zoom on the centre, image x 12.5 to 37.5 is shown, so view x 10 is image x
		// 17.5, which is red.
		view.setZoomLevel(20);
		view.draw(new Canvas(shown));
		assertEquals(Color.RED, shown.getPixel(10, 50));
	}
}
