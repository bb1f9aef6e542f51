package net.norvalix.bdtc.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import net.norvalix.bdtc.controller.Controller;
import net.norvalix.bdtc.controller.GameController;

/**
 * Game view (surface)
 */
public class GameView extends SurfaceView {

	private final Controller controller;

	public GameView(Context context, AttributeSet attrs) {
		super(context, attrs);
		final SurfaceHolder holder = getHolder();

		// create game controller
		controller = new GameController(holder, context);

		// register our interest in hearing about changes to our surface
		holder.addCallback(new SurfaceHolder.Callback() {

			public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
				Log.d("BDTC", "surfaceChanged: holder: " + holder + "  format: " + format + "  width: " + width + "  height: " + height);

				if (controller != null) {
					// notify game controller about new view size
					controller.resize(width, height);
				}
			}

			public void surfaceCreated(final SurfaceHolder holder) {
				Log.d("BDTC", "surfaceCreated: holder: " + holder);
			}

			public void surfaceDestroyed(final SurfaceHolder holder) {
				Log.d("BDTC", "surfaceDestroyed: holder: " + holder);

				// The worker thread is stopped and joined before the surface goes away.
				if (controller != null) {
					controller.stopThread();
					controller.join();
				}
			}
		});

		setOnTouchListener(new OnTouchListener() {

			public boolean onTouch(final View v, final MotionEvent event) {
				return controller == null ? false : controller.onTouch(event);
			}
		});
	}

	// pass events to controller
	@Override
	public boolean onTrackballEvent(final MotionEvent event) {
		return controller == null ? false : controller.onTrackball(event);
	}

	public final Controller getController() {
		return controller;
	}
}
