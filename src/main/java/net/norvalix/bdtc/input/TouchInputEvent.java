package net.norvalix.bdtc.input;

import android.view.MotionEvent;

/**
 * Basic trackball input event.
 */
public final class TouchInputEvent extends MotionInputEvent
{
	/**
	 * This adds nothing to MotionInputEvent. It exists only so that trackball input can be told apart
	 * by type.
	 */
	public TouchInputEvent(final MotionEvent event)
	{
		super(event);
	}
}
