package com.att.widgets.lib.zoom;

import com.att.widgets.lib.zoom.slider.ZoomSlider;

/**
 * Zooms the control's image to the slider's level; using the slider restarts the hide timer.
 */
final class ZoomSliderListener implements ZoomSlider.Listener {

	final ZoomControl control;

	ZoomSliderListener(final ZoomControl control){
		this.control = control;
	}

	public final void onZoomLevelChanged(int level) {
		// The pending hide is cancelled and started again, so the hide delay counts from this
		// change.
		control.cancelHideTimer();
		control.startHideTimer();
		control.zoomView.setZoomLevel(level);
	}

}
