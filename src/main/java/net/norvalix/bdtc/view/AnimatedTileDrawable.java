/*
 * Draws a background bitmap at the drawable's bounds and one frame of a vertically stacked tile
 * sheet centred on it. The sheet is cut into frames tileHeight rows tall. draw clips to a single
 * tile-sized window and shifts the sheet upward so that the frame selected by frameCounter modulo
 * frameCount shows through. The intrinsic and minimum sizes all come from the background bitmap.
 */
package net.norvalix.bdtc.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Timer;

public final class AnimatedTileDrawable extends Drawable {

	// animation timer
	private Timer frameTimer;
	private static int frameCounter;

	// bitmaps and dimensions
	private Bitmap background;
	private Bitmap tiles;
	private int tileHeight;
	private int frameCount;

	private ColorFilter colorFilter;
	private int alpha;

	public AnimatedTileDrawable(final Bitmap background, final Bitmap tiles, final int tileHeight) {
		this.background = background;
		this.tiles = tiles;
		this.tileHeight = tileHeight;
		// Integer division drops any partial frame at the bottom, and Math.max keeps the count at
		// least 1 so the modulo in draw never divides by zero. For example, a sheet 100 px tall
		// with tileHeight 32 gives 3 frames. tileHeight must be positive, because zero throws
		// ArithmeticException here.
		frameCount = Math.max(1, tiles.getHeight() / tileHeight);
	}

	@Override
	public void draw(final Canvas canvas) {
		Log.d("BDTC", "drawing");

		final Rect r = new Rect();

		// Drawing starts at the drawable's bounds.
		copyBounds(r);

		int left = r.left;
		int top = r.top;

		// paint background first
		canvas.drawBitmap(background, left, top, null);

		// paint tile on background, center it
		final int tileWidth = tiles.getWidth();

		// Centres the tile on the background. For example, a 64 px wide background and a 32 px
		// wide tile give an offset of (64 - 32) / 2 = 16. A tile wider than the background gives a
		// negative offset.
		left += (background.getWidth() - tileWidth) / 2;
		top += (background.getHeight() - tileHeight) / 2;

		// The clip limits drawing to one tile, so the rest of the sheet stays hidden.
		canvas.clipRect(left, top, left + tileWidth, top + tileHeight);
		// Frame 2 with tileHeight 32 draws the sheet 64 px higher, so sheet rows 64 to 95 fall
		// inside the clip.
		canvas.drawBitmap(tiles, left, top - frameCounter % frameCount * tileHeight, null);
	}

	@Override
	protected void finalize() throws Throwable {
		// Nothing assigns frameTimer, so it is null here.
		if (null != frameTimer) {
			frameTimer.cancel();
		}

		super.finalize();
	}

	@Override
	public int getIntrinsicHeight() {
		// The reported size follows the background only, so the tile sheet never changes it.
		return getMinimumHeight();
	}

	@Override
	public int getIntrinsicWidth() {
		return getMinimumWidth();
	}

	@Override
	public int getMinimumHeight() {
		return background.getHeight();
	}

	@Override
	public int getMinimumWidth() {
		return background.getWidth();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.OPAQUE;
	}

	@Override
	public void setAlpha(final int alpha) {
		this.alpha = alpha;
	}

	@Override
	public void setColorFilter(final ColorFilter filter) {
		colorFilter = filter;
	}
}
