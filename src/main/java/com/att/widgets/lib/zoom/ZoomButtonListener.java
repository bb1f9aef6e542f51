/*
 * A click shows the ZoomControl's slider, then starts its hide timer, unless one is already
 * running, which later hides the slider again.
 */
package com.att.widgets.lib.zoom;

import android.view.View;

final class ZoomButtonListener implements View.OnClickListener {
	
	final ZoomControl control;
	
	ZoomButtonListener(final ZoomControl control){
		this.control = control;
	}

	public final void onClick(View v) {
		control.showSlider(true);
		control.startHideTimer();
	}
		
}
