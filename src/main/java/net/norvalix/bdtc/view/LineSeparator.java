/*
 * Draws a two-pixel horizontal rule as two one-pixel lines in different colours, starting at the
 * top padding. Its measured height is two plus the vertical padding, and it takes as much width as
 * the parent allows.
 */
package net.norvalix.bdtc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

public class LineSeparator extends android.view.View {

	private final Paint paint = new Paint();

	public LineSeparator(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	public LineSeparator(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final int height = getPaddingTop();

		paint.setColor(0xffff9000);
		// For example, with a width of 100, left padding 4 and right padding 6, the line runs from
		// x 4 to x 98.
		canvas.drawLine(getPaddingLeft(), height, getPaddingLeft() + getWidth() - getPaddingRight(), height, paint);
		paint.setColor(0xffcc3300);
		canvas.drawLine(getPaddingLeft(), height + 1, getPaddingLeft() + getWidth() - getPaddingRight(), height + 1, paint);
	}

	// custom wrap_content implementation: two lines plus vertical padding
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// Under UNSPECIFIED the width stays Integer.MAX_VALUE, and under AT_MOST it becomes the
		// offered size.
		int w = Integer.MAX_VALUE;
		// For example, 3 px of padding at the top and the bottom gives a wanted height of 8.
		int h = 2 + getPaddingTop() + getPaddingBottom();

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		switch (widthMode) {
		case MeasureSpec.AT_MOST:
			w = Math.min(w, widthSize);
			break;
		case MeasureSpec.EXACTLY:
			w = widthSize;
			break;
		}

		switch (heightMode) {
		case MeasureSpec.AT_MOST:
			h = Math.min(h, heightSize);
			break;
		case MeasureSpec.EXACTLY:
			h = heightSize;
			break;
		}

		setMeasuredDimension(w, h);
	}
}
