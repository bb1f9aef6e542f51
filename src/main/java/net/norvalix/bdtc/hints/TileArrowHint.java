/*
 * Draws ArrowHint's bobbing, pulsing arrow beside a map tile instead of a canvas point, converting
 * the tile's column and row to screen pixels through the camera position and scaled tile size.
 * HintPage draws these in pass 0, the pass that advances their frame counter. A difficulty filter
 * can restrict the arrow to one level, and an arrow whose box lies wholly off the canvas is not
 * drawn.
 */
package net.norvalix.bdtc.hints;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.Region;
import android.util.Log;

import net.norvalix.bdtc.controller.Logic;
import net.norvalix.bdtc.graphics.BitmapCache;

public final class TileArrowHint implements Hint {

	private int tileX;
	private int tileY;
	private Direction direction;
	/**
	 * -1 shows the arrow at every difficulty; otherwise the value is one more than the logic
	 * difficulty it shows at, so 1 matches difficulty 0.
	 */
	private int difficulty = -1;

	@Override
	public void draw(final Canvas canvas, final Logic logic, final int hintFrame) {
		if (difficulty < 0 ? true : difficulty == logic.getDifficulty() + 1) {
			final int cameraX = logic.getCameraX();
			final int cameraY = logic.getCameraY();
			final int tw = logic.getScaledTileWidth();
			final int th = logic.getScaledTileHeight();
			final BitmapCache bitmapCache = logic.getGraphicsManager();
			final double arrowRadians = (hintFrame & 0xf) * Math.PI / 8d;
			final double arrowDistance = Math.min(canvas.getWidth(),
					canvas.getHeight()) / 16d;
			final double arrowOffset = Math.abs(Math.sin(arrowRadians))
					* arrowDistance;

			int x = 0;
			int dx = 0;
			int y = 0;
			int dy = 0;
			// For a camera at or past the map origin, x and y become the first visible tile and
			// dx, dy the negative pixel offset into it; a negative camera only shifts the map
			// right or down. Example: cameraX 100 and tile width 32 give first tile 3 and dx -4,
			// so tile 5's center lands at -4 + 2*32 + 16 = 76.
			if (cameraX < 0) {
				dx = -cameraX;
			} else {
				dx = -(cameraX % tw);
				x = cameraX / tw;
			}
			if (cameraY < 0) {
				dy = -cameraY;
			} else {
				dy = -(cameraY % th);
				y = cameraY / th;
			}

			x = dx + (tileX - x) * tw + tw / 2;
			y = dy + (tileY - y) * th + th / 2;
			int row = -1;
			final Direction direction = this.direction;
			final Bitmap bitmap = bitmapCache.getArrow360();
			final int w = bitmap.getWidth();
			final int sx = (int) (w + (w / 4) * Math.cos(arrowRadians));
			final int sy = (int) (w + (w / 4) * Math.sin(arrowRadians));
			double adx = 0;
			double ady = 0;
			switch (direction) {
			case North:
				x -= sx / 2;
				ady = +1;
				row = 0;
				break;
			case NorthEast:
				x -= sx;
				adx = -1;
				ady = +1;
				row = 1;
				break;
			case East:
				x -= sx;
				y -= sy / 2;
				adx = -1;
				row = 2;
				break;
			case SouthEast:
				x -= sx;
				y -= sy;
				adx = -1;
				ady = -1;
				row = 3;
				break;
			case South:
				x -= sx / 2;
				y -= sy;
				ady = -1;
				row = 4;
				break;
			case SouthWest:
				y -= sy;
				adx = +1;
				ady = -1;
				row = 5;
				break;
			case West:
				y -= sy / 2;
				adx = +1;
				row = 6;
				break;
			case NorthWest:
				adx = +1;
				ady = +1;
				row = 7;
				break;
			default:
				Log.e("BDTC", "unsupported tile arrow direction: " + direction);
			}
			x += adx * arrowOffset;
			y += ady * arrowOffset;

			if (x + sx < 0 || x >= canvas.getWidth() || y + sy < 0
					|| y >= canvas.getHeight()) {
				return;
			}

			final Rect src = new Rect(0, row * w, w, row * w + w);
			final Rect dst = new Rect(x, y, x + sx, y + sy);
			// REPLACE sets the clip to the arrow box regardless of any earlier clip.
			canvas.clipRect(dst, Region.Op.REPLACE);
			canvas.drawBitmap(bitmap, src, dst, null);
		}
	}

	public void setTileX(final int tileX) {
		this.tileX = tileX;
	}

	public void setTileY(final int tileY) {
		this.tileY = tileY;
	}

	public void setDirection(final Direction direction) {
		this.direction = direction;
	}

	public void setDifficulty(final int difficulty) {
		this.difficulty = difficulty;
	}

}
