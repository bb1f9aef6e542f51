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
	 * Waits until the worker thread has stopped.
	 */
	public void join();

	/**
	 * Releases bitmaps and sounds.
	 */
	public void releaseResources();

	/**
	 * Forgets the touch points and the last touch position.
	 */
	public void resetTouch();

	/**
	 * Clears the frame-rate samples.
	 */
	public void clearFpsSamples();

	/**
	 * Asks the worker thread to stop.
	 */
	public void stopThread();

	/**
	 * Pauses the game.
	 */
	public void pause();

	/**
	 * Starts the worker thread.
	 */
	public void startThread();

	/**
	 * Drops the input events not yet processed.
	 */
	public void clearEvents();

	/**
	 * Resizes the canvas.
	 * @param width new canvas width in px
	 * @param height new canvas height in px
	 */
	public void resize(int width, int height);

	/**
	 * Shows the pause menu.
	 */
	public void showPauseMenu();

	/**
	 * Gameplay has finished: stops the sounds and keeps and submits the high score.
	 */
	public void gameplayFinished();

	/**
	 * Attaches the screen to the activity.
	 * @param activity activity
	 */
	void attach(Activity activity);

	/**
	 * Unpauses the game.
	 */
	void unpause();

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
	 * A trackball event occured.
	 * @param event motion event
	 */
	public boolean onTrackball(MotionEvent event);

	/**
	 * A touch event occured; it returns `true' to indicate that the event is consumed.
	 * @param event motion event
	 */
	public boolean onTouch(MotionEvent event);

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
	 * Sets the cave pack being played.
	 * @param cavePack cave pack
	 */
	public void setCavePack(CavePackSource cavePack);

	/**
	 * Sets the sub state to the specified value.
	 * @param subState sub state
	 */
	public void setSubState(SubState subState);

	/**
	 * Returns the cave pack being played.
	 * @return cave pack
	 */
	public CavePackSource getCavePack();

	/**
	 * Returns the activity.
	 * @return activity
	 */
	public Activity getActivity();

	/**
	 * The Back button was clicked.
	 */
	void onBackClicked();

	/**
	 * The Forward button was clicked.
	 */
	void onForwardClicked();
}
