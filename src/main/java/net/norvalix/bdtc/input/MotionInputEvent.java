package net.norvalix.bdtc.input;

import android.view.MotionEvent;

/**
 * Basic motion/touch input event.
 */
public class MotionInputEvent extends InputEvent
{
	// Internal data; at most five pointers are stored

	private float[] xs = new float[5];
	private float[] ys = new float[5];
	private int[] pointerIds = new int[5];
	private int pointerCount;
	private int action;
	private int actionPointerIndex;

	// Dependencies

	public MotionInputEvent(final MotionEvent event)
	{
		// The pointer index bits are masked off here, so the result compares directly with
		// ACTION_DOWN, ACTION_POINTER_UP and the other masked constants.
		action = event.getAction() & MotionEvent.ACTION_MASK;
		// ACTION_POINTER_ID_MASK is the deprecated name for the index mask. As an example, an
		// action of 0x0105 gives action 5 (ACTION_POINTER_DOWN) and index 1.
		actionPointerIndex =
			(event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;

		// The count is capped at the five array slots. With more than five pointers, the extra
		// pointers are dropped.
		pointerCount = Math.min(event.getPointerCount(), 5);

		for (int i = 0; i < pointerCount; i++)
		{
			xs[i] = event.getX(i);
			ys[i] = event.getY(i);
			pointerIds[i] = event.getPointerId(i);
		}
	}

	// Public methods

	/**
	 * Gets the X coordinate of the pointer at the given index.
	 * See {@link MotionEvent} for details.
	 * @param index pointer index
	 * @return event X coordinate
	 */
	public final float getX(final int index)
	{
		// Valid indices are 0 to getPointerCount()-1. Indices 5 and above throw, and indices
		// between the count and 4 return 0.
		return xs[index];
	}

	/**
	 * Returns the masked action code of the event.
	 * @return event action id
	 */
	public final int getAction()
	{
		return action;
	}

	/**
	 * Gets the X coordinate of the pointer affected by the action.
	 * @return event X coordinate
	 */
	public final float getActionX()
	{
		// If the action pointer index is 5 or more, it lies outside the stored pointers and this
		// access throws.
		return xs[actionPointerIndex];
	}

	/**
	 * Gets the Y coordinate where this event occurred associated
	 * with the given pointer index.
	 * The pointer index must be valid between 0 and pointerCount,
	 * otherwise this value is undefined.
	 * @param index pointer index
	 * @return event Y coordinate
	 */
	public final float getY(final int index)
	{
		return ys[index];
	}

	/**
	 * Gets the Y coordinate of the pointer affected by the action.
	 * @return event Y coordinate
	 */
	public final float getActionY()
	{
		return ys[actionPointerIndex];
	}

	/**
	 * Returns the pointer id for the pointer at the given index.
	 * The pointer ids are stable across successive motion events until the
	 * pointers go up or are cancelled.
	 *
	 * @param index the index of the pointer in question
	 *
	 * @return the id of the pointer
	 */
	public final int getPointerId(final int index)
	{
		return pointerIds[index];
	}

	/**
	 * Returns the pointer id of the pointer affected by the current
	 * action.
	 *
	 * @return the id of the pointer affected by the action
	*/
	public final int getActionPointerId()
	{
		return getPointerId(actionPointerIndex);
	}

	/**
	 * Returns the number of pointers stored in this event.
	 * @return event pointers count
	 */
	public final int getPointerCount()
	{
		return pointerCount;
	}

	@Override
	public String toString()
	{
		// The arrays are appended as object references, so their contents do not appear in the
		// string.
		StringBuilder sb = new StringBuilder(200);
		sb.append("MotionInputEvent[");
		sb.append("action=").append(action);
		sb.append(", actionPointerIndex=").append(actionPointerIndex);
		sb.append(", x=").append(xs);
		sb.append(", y=").append(ys);
		sb.append(", id=").append(pointerIds).append("]");
		return sb.toString();
	}
}
