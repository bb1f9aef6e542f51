package com.att.widgets.lib.zoom;

import android.graphics.Bitmap;

/**
 * A bitmap drawn by {@link ZoomView} at an image position.
 */
public final class ZoomMarker {

	Bitmap bitmap;
	
	// Position in image pixels.
	int x;
	int y;

	public ZoomMarker(Bitmap bitmap, int x, int y) {
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
	}
	
}
