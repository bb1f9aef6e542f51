/*
 * Fills a rectangle given as fractions of the canvas size; RoundRectHint extends it with rounded
 * corners.
 */
package net.norvalix.bdtc.hints;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import net.norvalix.bdtc.controller.Logic;

public class RectHint implements Hint {

	private double left;
	private double top;
	private double right;
	private double bottom;
	private int color;

	@Override
	public void draw(final Canvas canvas, final Logic logic,
			final int hintFrame) {
		// Fractions scale by canvas width or height and truncate: left 0.25 and right 0.75 on an
		// 800-pixel-wide canvas give pixels 200 to 600.
		final Rect r = new Rect();
		r.left = (int) (left * canvas.getWidth());
		r.top = (int) (top * canvas.getHeight());
		r.right = (int) (right * canvas.getWidth());
		r.bottom = (int) (bottom * canvas.getHeight());

		final Paint p = new Paint();
		// color is a packed ARGB int, as Paint.setColor takes it, so its alpha sets how much of
		// the scene shows through.
		p.setColor(color);
		p.setStyle(Paint.Style.FILL_AND_STROKE);

		canvas.drawRect(r, p);
	}

	public double getLeft() {
		return left;
	}

	public void setLeft(final double left) {
		this.left = left;
	}

	public double getTop() {
		return top;
	}

	public void setTop(final double top) {
		this.top = top;
	}

	public double getRight() {
		return right;
	}

	public void setRight(final double right) {
		this.right = right;
	}

	public double getBottom() {
		return bottom;
	}

	public void setBottom(final double bottom) {
		this.bottom = bottom;
	}

	public int getColor() {
		return color;
	}

	public void setColor(final int color) {
		this.color = color;
	}

}
