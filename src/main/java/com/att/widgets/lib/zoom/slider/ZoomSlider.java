package com.att.widgets.lib.zoom.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Vertical zoom slider: the thumb follows the finger along the track, top for the highest zoom
 * level, and each change of level is passed to the listener.
 */
public class ZoomSlider extends View {

	/** Zoom levels run from 0 to this. */
	private static final int MAX_LEVEL = 20;

	/**
	 * Receives the zoom level whenever the user moves the thumb.
	 */
	public interface Listener {
		void onZoomLevelChanged(int level);
	}

	private Listener listener;

	private int level;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** 
	 * Standard constructor, called by the android framework
	 * @param context The Context object that this view is running in, through which it can access the current theme, resources, etc.
	 * @param attrs The attributes of the XML tag that is inflating the view.
	 */
	public ZoomSlider(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public final void setListener(Listener listener) {
		this.listener = listener;
	}

	/**
	 * The thumb's distance from the top of the slider, in pixels.
	 */
	public final int getThumbOffset() {
		// The track runs from width/2 to height - width/2, which keeps the thumb circle inside the
		// view. With width 40, height 240 and level 5: 20 + 200 * 15 / 20 = 170.
		return getWidth() / 2 + (getHeight() - getWidth()) * (MAX_LEVEL - level) / MAX_LEVEL;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int track = getHeight() - getWidth();
		// A view no taller than it is wide has no track; its touches are consumed but change
		// nothing.
		if (track > 0) {
			float fraction = (event.getY() - getWidth() / 2) / track;
			// The fraction is clamped to 0..1, so a drag past either end gives level 20 at the top
			// or 0 at the bottom.
			int newLevel = Math.round(MAX_LEVEL * (1 - Math.max(0, Math.min(1, fraction))));
			// The listener hears only real level changes, not every move event.
			if (newLevel != level) {
				level = newLevel;
				invalidate();
				if (listener != null) {
					listener.onZoomLevelChanged(level);
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int center = getWidth() / 2;
		paint.setColor(0xFF999999);
		canvas.drawRect(center - 2, center, center + 2, getHeight() - center, paint);
		paint.setColor(0xFF1E6EC8);
		canvas.drawCircle(center, getThumbOffset(), center * 0.8f, paint);
	}
}
