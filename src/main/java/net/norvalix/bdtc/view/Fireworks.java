package net.norvalix.bdtc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.Log;

import java.util.Random;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.graphics.BitmapCache;

/**
 * Displays fireworks animation
 */
public class Fireworks extends android.widget.ImageView {

	// number of simultaneous fireworks
	private static final int FIREWORK_POOL_SIZE = 20;

	// frame information
	private static final int[] frameResources = new int[] { R.drawable.fireworks00,
			R.drawable.fireworks01,
			R.drawable.fireworks02,
			R.drawable.fireworks03,
			R.drawable.fireworks04,
			R.drawable.fireworks05,
			R.drawable.fireworks06,
			R.drawable.fireworks07,
			R.drawable.fireworks08,
			R.drawable.fireworks09,
			R.drawable.fireworks10,
			R.drawable.fireworks10,
			R.drawable.fireworks12 };

	/**
	 * This counts array entries, and one resource is listed twice, so that frame is picked more
	 * often.
	 */
	private static final int frameCount = frameResources.length;

	// animation status
	private boolean running;
	private boolean loaded;

	// particle information
	private Bitmap[] frames = new Bitmap[FIREWORK_POOL_SIZE];
	private int[] frameIndices = new int[FIREWORK_POOL_SIZE];
	private double[] xPositions = new double[FIREWORK_POOL_SIZE];
	private double[] yPositions = new double[FIREWORK_POOL_SIZE];

	private double[] xAmplitudes = new double[FIREWORK_POOL_SIZE];
	private double[] yAmplitudes = new double[FIREWORK_POOL_SIZE];

	private double[] elapsedTimes = new double[FIREWORK_POOL_SIZE];
	private double[] durations = new double[FIREWORK_POOL_SIZE];

	public Fireworks(final Context context, final AttributeSet attrs) {
		super(context, attrs);

	}

	// spawn new firework
	private void spawnFirework() {
		// count number of active fireworks
		int fireworkCount = 0;

		// A slot counts as active while its frame index is non-negative, and -1 marks it free.
		// start() must reset the slots to -1 first, because zero-filled slots would all look
		// active.
		for (final int frameIndex : frameIndices) {
			if (frameIndex >= 0) {
				fireworkCount++;
			}
		}

		// spawn new fireworks if their number is less than maximum
		if (fireworkCount < FIREWORK_POOL_SIZE) {
			// At most one firework is spawned per frame, in the first free slot.
			for (int i = 0; i < FIREWORK_POOL_SIZE; i++) {
				if (frameIndices[i] < 0) {
					// init new firework
					frameIndices[i] = random.nextInt(frameCount);

					// spawn at bottom center
					xPositions[i] = 0.5;
					yPositions[i] = 1.0;

					// particle moves along a sine curve, coordinates are relative to view size
					// horizontal amplitude can be both positive or negative
					xAmplitudes[i] = (random.nextDouble() - 0.5);

					// vertical amplitude in [0.5, 1.0)
					yAmplitudes[i] = random.nextDouble() % 0.5 + 0.5;

					elapsedTimes[i] = 0;

					// set duration [PI/2, PI]
					durations[i] = Math.max(Math.PI / 2, random.nextDouble() * Math.PI);
					break;
				}
			}
		}
	}

	// move particles
	private void updateParticles() {
		for (int i = 0; i < FIREWORK_POOL_SIZE; i++) {
			if (frameIndices[i] >= 0) {
				// The step is a fixed amount per drawn frame, so the animation speed follows the
				// frame rate rather than wall time.
				elapsedTimes[i] += 0.04908738521234052; // PI / 64

				// A duration of at most PI keeps sin non-negative, so the particle rises and falls
				// back without going below the spawn line.
				if (elapsedTimes[i] >= durations[i]) {
					// stop animation
					frameIndices[i] = -1;
				} else {
					// calculate new position
					xPositions[i] = 0.5 + xAmplitudes[i] * Math.sin(elapsedTimes[i]);
					// Y grows downward, so subtracting moves the particle up. An amplitude of 0.8
					// at t = PI/2 puts it at 20% of the height.
					yPositions[i] = 1.0 - yAmplitudes[i] * Math.sin(elapsedTimes[i]);
				}
			}
		}
	}

	// start fireworks animation
	public final void start() {
		if (!running) {
			running = true;

			for (int i = 0; i < FIREWORK_POOL_SIZE; i++) {
				frameIndices[i] = -1;
			}

			// The visibility change is posted to the handler so that start() can be called off the
			// UI thread.
			BDTC.handler.post(new Runnable() {

				@Override
				public void run() {
					Fireworks.this.setVisibility(VISIBLE);
				}
			});

			Log.d("BDTC", "fireworks started");
		}
	}

	// loads animation bitmaps
	public final void loadBitmaps(final BitmapCache cache) {
		if (!loaded) {
			for (int i = 0; i < frameCount; i++) {
				Log.d("BDTC", "loading firework " + i);

				// load bitmap
				try {
					// A frame that fails to load stays null and is skipped when drawing, and
					// loading is never retried once marked done.
					frames[i] = cache.loadBitmap(frameResources[i], true);
				} catch (final Exception e) {
					Log.e("BDTC", "can't load bitmap: " + frameResources[i]);
				}
			}

			loaded = true;
		}
	}

	// stop fireworks animation
	public final void stop() {
		// The view is hidden on every call, even if it was not running.
		BDTC.handler.post(new Runnable() {

			@Override
			public void run() {
				Fireworks.this.setVisibility(GONE);
			}
		});

		if (running) {
			running = false;

			Log.d("BDTC", "fireworks stopped");
		}
	}

	// core animation loop
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		if (running) {
			// get canvas dimensions
			final int canvasWidth = canvas.getWidth();
			final int canvasHeight = canvas.getHeight();

			// clip to the whole canvas
			canvas.clipRect(0, 0, canvasWidth, canvasHeight, Region.Op.REPLACE);
			canvas.drawColor(Color.TRANSPARENT);

			final Paint paint = new Paint();

			for (int i = 0; i < FIREWORK_POOL_SIZE; i++) {
				if (frameIndices[i] >= 0) {
					final Bitmap bitmap = frames[frameIndices[i]];

					if (bitmap != null) {
						final int bitmapWidth = bitmap.getWidth();
						final int bitmapHeight = bitmap.getHeight();

						// compute position based on actual view dimensions
						int x = (int) (xPositions[i] * canvasWidth - bitmapWidth / 2);
						int y = (int) (yPositions[i] * canvasHeight - bitmapHeight / 2);

						// fade out during the last quarter of the duration
						double alpha = 1.0;

						// In the last quarter, alpha falls linearly from 1 to 0. With duration PI,
						// it starts at t = 0.75*PI, where (PI/4)*1.333 is about 1.
						if (elapsedTimes[i] > durations[i] * 0.75) {
							alpha = (durations[i] - elapsedTimes[i]) * 1.333333333;
						}

						paint.setAlpha((int) (255 * alpha));
						canvas.drawBitmap(bitmap, x, y, paint);
					}
				}
			}

			// Spawning and moving happen after drawing, so new particles first appear on the next
			// frame.
			spawnFirework();
			updateParticles();

			// force another loop
			invalidate();
		}
	}

	// take the full size offered by the parent
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The view uses the raw sizes from both specs, whatever their modes.
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	private final Random random = new Random();
}
