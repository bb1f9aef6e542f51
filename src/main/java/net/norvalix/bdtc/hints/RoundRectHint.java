/*
 * Draws RectHint's rectangle with rounded corners whose radii scale with the rectangle's shorter
 * side.
 */
package net.norvalix.bdtc.hints;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import net.norvalix.bdtc.controller.Logic;

public final class RoundRectHint extends RectHint {

	private double radiusX;
	private double radiusY;

	@Override
	public void draw(final Canvas canvas, final Logic logic, final int hintFrame) {
		final RectF r = new RectF();
		r.left = (int) (getLeft() * canvas.getWidth());
		r.top = (int) (getTop() * canvas.getHeight());
		r.right = (int) (getRight() * canvas.getWidth());
		r.bottom = (int) (getBottom() * canvas.getHeight());

		final Paint p = new Paint();
		p.setColor(this.getColor());
		p.setStyle(Paint.Style.FILL_AND_STROKE);

		// Radii are fractions of the shorter side: a 200 by 100 rectangle with radiusX 0.1 and
		// radiusY 0.2 gets corners of 10 by 20 pixels.
		final int sz = (int) Math.min(r.right - r.left, r.bottom - r.top);

		canvas.drawRoundRect(r, (float) (sz * radiusX), (float) (sz * radiusY),
				p);
	}

	public void setRadiusX(final double radiusX) {
		this.radiusX = radiusX;
	}

	public void setRadiusY(final double radiusY) {
		this.radiusY = radiusY;
	}

}
