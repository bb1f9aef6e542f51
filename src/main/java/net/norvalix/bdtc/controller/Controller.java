package net.norvalix.bdtc.controller;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.MotionEvent;

import net.norvalix.bdtc.cavepacks.CavePackSource;

/**
 * Application controller managing model and view.
 */
public interface Controller
{

	/**
	 * Updates components.
	 */
	public void update();

	/**
	 * Draws on canvas.
	 */
	public void draw();

	/**
	 * Starts the screen.
	 */
	public void start();

	/**
	 * Restarts the screen.
	 */
	public void restart();

	/**
	 * Pauses the screen.
	 */
	public void pause();

	/**
	 * Resumes the screen.
	 */
	public void resume();

	/**
	 * Stops the screen.
	 */
	public void stop();

	/**
	 * Finishes the screen.
	 */
	public void finish();

	/**
	 * Resizes the canvas.
	 * @param width new canvas width in px
	 * @param height new canvas height in px
	 */
	public void resize(int width, int height);

	/**
	 * Loads the screen state.
	 */
	public void load();

	/**
	 * Saves the screen state.
	 */
	public void save();

	/**
	 * Attaches the screen to the activity.
	 * @param activity activity
	 */
	void attach(Activity activity);

	/**
	 * Resets the game.
	 */
	void reset();

	/**
	 * Called when activity configuration changes.
	 * @param config current configuration
	 */
	public void onConfigChanged(Configuration config);

	/**
	 * A key was pressed.
	 * @param keyCode key code
	 * @param event key event
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event);

	/**
	 * A key was released.
	 * @param keyCode key code
	 * @param event key event
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event);

	/**
	 * A touch event occured.
	 * @param event motion event
	 */
	public boolean onTouch(MotionEvent event);

	/**
	 * If a touch event is released, it returns `true' to indicate that the event is consumed.
	 * @param event motion event
	 */
	public boolean onTouchRelease(MotionEvent event);

	/**
	 * Sets the vibrator.
	 * @param vibrator vibrator
	 */
	public void setVibrator(Vibrator vibrator);

	/**
	 * Sets the audio manager.
	 * @param audioManager audio manager
	 */
	public void setAudioManager(AudioManager audioManager);

	/**
	 * Sets the game model to the specified value.
	 * @param gameModel model
	 */
	public void setGameModel(CavePackSource gameModel);

	/**
	 * Sets the sub state to the specified value.
	 * @param subState sub state
	 */
	public void setSubState(SubState subState);

	/**
	 * Returns the game model.
	 * @return model
	 */
	public CavePackSource getGameModel();

	/**
	 * Returns the activity.
	 * @return activity
	 */
	public Activity getActivity();

	/**
	 * The menu was shown.
	 */
	void showMenu();

	/**
	 * The menu was closed.
	 */
	void hideMenu();
}
