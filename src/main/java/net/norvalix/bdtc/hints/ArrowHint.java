/*
 * Draws an animated arrow at a point given as fractions of the canvas size, taking its frames from
 * one tall sprite image with a w-by-w frame per direction. The arrow sits on the side of the point
 * opposite its direction, bobs away from the point and back, and stretches in width and height as
 * the frame counter advances.
 */
package net.norvalix.bdtc.hints;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import net.norvalix.bdtc.controller.Logic;
import net.norvalix.bdtc.graphics.BitmapCache;

public final class ArrowHint implements Hint {

	private Direction direction;
	private double fractionX;
	private double fractionY;

	@Override
	public void draw(final Canvas canvas, final Logic logic, final int hintFrame) {
		final BitmapCache bitmapCache = logic.getGraphicsManager();
		// The low four bits of the frame give 16 steps per cycle of 2π, so the animation repeats
		// every 16 frames.
		final double arrowRadians = (hintFrame & 0xf) * Math.PI / 8d;
		final double arrowDistance = Math.min(canvas.getWidth(),
				canvas.getHeight()) / 16d;
		// The bob distance peaks at a sixteenth of the shorter canvas side: frame 4 or 12 on an
		// 800x480 canvas moves the arrow 30 pixels.
		final double arrowOffset = Math.abs(Math.sin(arrowRadians))
				* arrowDistance;

		int x = (int) (fractionX * canvas.getWidth());
		int y = (int) (fractionY * canvas.getHeight());
		int row = -1;

		final Direction direction = this.direction;
		final Bitmap bitmap = bitmapCache.getArrow360();
		final int w = bitmap.getWidth();
		// Width and height pulse by a quarter of w in turn: with w 64, frame 0 gives 80 by 64 and
		// frame 4 gives 64 by 80.
		final int sx = (int) (w + (w / 4) * Math.cos(arrowRadians));
		final int sy = (int) (w + (w / 4) * Math.sin(arrowRadians));
		double dx = 0, dy = 0;
		// direction must be set first, since a switch on a null enum throws NullPointerException.
		switch (direction) {
		case North:
			x -= sx / 2;
			dy = +1;
			row = 0;
			break;
		case NorthEast:
			x -= sx;
			dx = -1;
			dy = +1;
			row = 1;
			break;
		case East:
			x -= sx;
			y -= sy / 2;
			dx = -1;
			row = 2;
			break;
		case SouthEast:
			x -= sx;
			y -= sy;
			dx = -1;
			dy = -1;
			row = 3;
			break;
		case South:
			x -= sx / 2;
			y -= sy;
			dy = -1;
			row = 4;
			break;
		case SouthWest:
			y -= sy;
			dx = +1;
			dy = -1;
			row = 5;
			break;
		case West:
			y -= sy / 2;
			dx = +1;
			row = 6;
			break;
		case NorthWest:
			dx = +1;
			dy = +1;
			row = 7;
			break;
		default:
			Log.e("BDTC", "unsupported arrow direction: " + direction);
		}
		x += dx * arrowOffset;
		y += dy * arrowOffset;

		final Rect src = new Rect(0, row * w, w, row * w + w);
		final Rect dst = new Rect(x, y, x + sx, y + sy);
		// The clip holds for the arrow alone; restore gives the later hints the canvas back.
		canvas.save();
		canvas.clipRect(dst);
		canvas.drawBitmap(bitmap, src, dst, null);
		canvas.restore();
	}

	public void setFractionX(final double fractionX) {
		this.fractionX = fractionX;
	}

	public void setFractionY(final double fractionY) {
		this.fractionY = fractionY;
	}

	public void setDirection(final Direction direction) {
		this.direction = direction;
	}

}
