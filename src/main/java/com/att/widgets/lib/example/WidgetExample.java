package com.att.widgets.lib.example;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.att.widgets.lib.dropdown.DropDown;
import com.att.widgets.lib.dropdown.DropDownItem;
import com.att.widgets.lib.zoom.ZoomMarker;
import com.att.widgets.lib.zoom.ZoomState;
import com.att.widgets.lib.zoom.ZoomView;

import net.norvalix.bdtc.R;

import java.util.Vector;

/**
 * Example of the widget library: its layout places one of each widget; this hands the drop-down
 * its items and the zoom view its image, zoom state and a marker.
 */
public class WidgetExample extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lib_example);

		// setItems and setMarkers both take a Vector, so the items are gathered in one.
		Vector items = new Vector();
		items.add(new DropDownItem("First"));
		items.add(new DropDownItem("Second"));
		((DropDown) findViewById(R.id.lib_example_drop_down)).setItems(items);

		// This is the same id that Resources2.Ids.zoomView names.
		ZoomView zoomView = (ZoomView) findViewById(R.id.lib_zoom_view);
		// decodeResource returns null when the image can't be decoded, and the view is given that
		// null as it is.
		zoomView.setBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.lib_example_image));
		zoomView.setZoomState(new ZoomState());
		zoomView.setZoomLevel(0);
		Vector markers = new Vector();
		markers.add(new ZoomMarker(BitmapFactory.decodeResource(getResources(), R.drawable.lib_example_marker), 16, 16));
		zoomView.setMarkers(markers);
	}
}
