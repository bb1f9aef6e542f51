package net.norvalix.bdtc.input;

import android.view.KeyEvent;

/**
 * Basic key input event.
 */
public final class KeyInputEvent extends InputEvent
{
	private int keyCode;
	private int action;

	/**
	 * Only the key code and the action are copied, so the KeyEvent is not kept.
	 */
	public KeyInputEvent(final int keyCode, final KeyEvent event)
	{
		this.keyCode = keyCode;
		// The action is sampled once at construction and never changes afterwards.
		action = event.getAction();
	}

	/**
	 * Retrieves the key code of the key event.
	 * @see android.view.KeyEvent for details
	 * @return key code
	 */
	public final int getKeyCode()
	{
		return keyCode;
	}

	/**
	 * Checks whether the key event is a key press
	 * such that returned {@code true} is equivalent to
	 * {@code getAction()==KeyEvent.ACTION_DOWN}.
	 * @return is down
	 */
	public final boolean isDown()
	{
		return action == KeyEvent.ACTION_DOWN;
	}
}
