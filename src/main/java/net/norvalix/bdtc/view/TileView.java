package net.norvalix.bdtc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.util.Timer;
import java.util.TimerTask;

import net.norvalix.bdtc.constants.Constants;

/**
 * Displays animated tiles from tile sheet with fixed background
 */
public class TileView extends android.widget.ImageView {

	// animation timer
	private Timer frameTimer;

	// bitmaps and dimensions
	private Bitmap background;
	private Bitmap tiles;
	private int tileWidth;
	private int tileHeight;
	private int frameCount;

	// measured dimensions
	private int backgroundWidth;
	private int backgroundHeight;

	// current tile
	private volatile int frameOffset;

	public TileView(final Context context, final int defStyle, final Bitmap background, final Bitmap tiles, final int tileHeight) {
		super(context, null, defStyle);

		this.background = background;
		this.tiles = tiles;
		tileWidth = tiles.getWidth();
		this.tileHeight = tileHeight;
		// The tile sheet is a vertical strip of frames. A 300 px sheet with 32 px tiles gives 9
		// frames, and the minimum of 1 avoids a modulo by zero.
		frameCount = Math.max(1, tiles.getHeight() / tileHeight);

		setPadding(0, 5, 10, 10);
		backgroundWidth = background.getWidth() + getPaddingLeft() + getPaddingRight();
		backgroundHeight = background.getHeight() + getPaddingTop() + getPaddingBottom();

		// set image dimensions as minimum dimensions
		setMinimumWidth(backgroundWidth);
		setMinimumHeight(backgroundHeight);
		setMaxWidth(backgroundWidth);
		setMaxHeight(backgroundHeight);

		// start timer
		frameTimer = new Timer(true);
		// The timer thread is a daemon. It advances the frame after 100 ms and then at a period of
		// 1000 / Constants.framesPerSecond[0] ms, which must be non-zero.
		frameTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				// This runs on the timer thread; the field is volatile, and onDraw only reads it.
				frameOffset = (frameOffset + 1) % frameCount;
			}
		}, 100, 1000 / Constants.framesPerSecond[0]);
	}

	@Override
	protected void finalize() throws Throwable {
		frameTimer.cancel();

		super.finalize();
	}

	// The timer task holds the view, so the timer is cancelled when the view leaves its window.
	@Override
	protected void onDetachedFromWindow() {
		frameTimer.cancel();
		super.onDetachedFromWindow();
	}

	// draw background and tile
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		int left = getPaddingLeft();
		int top = getPaddingTop();

		// paint background first
		canvas.drawBitmap(background, left, top, null);

		// paint tile on background, center it
		left += (background.getWidth() - tileWidth) / 2;
		top += (background.getHeight() - tileHeight) / 2;

		canvas.clipRect(left, top, left + tileWidth, top + tileHeight);
		// The sheet is shifted up by frameOffset tiles so that only the current frame shows
		// through the clip.
		canvas.drawBitmap(tiles, left, top - frameOffset * tileHeight, null);

		// The view redraws continuously so the timer's frame changes become visible.
		invalidate();
	}

	// custom measurement, never larger than the padded background
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int w = backgroundWidth;
		int h = backgroundHeight;

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		switch (widthMode) {
		case MeasureSpec.AT_MOST:
			w = Math.min(w, widthSize);
			break;
		case MeasureSpec.EXACTLY:
			w = Math.min(widthSize, w);
			break;
		}

		switch (heightMode) {
		case MeasureSpec.AT_MOST:
			h = Math.min(h, heightSize);
			break;
		case MeasureSpec.EXACTLY:
			h = Math.min(heightSize, h);
			break;
		}

		setMeasuredDimension(w, h);
	}
}
