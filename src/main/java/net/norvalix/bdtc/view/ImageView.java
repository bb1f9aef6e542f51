/*
 * Image view that draws a given bitmap itself at its padding offset, clipped to the bitmap's own
 * rectangle. The constructor fixes the padding and computes the padded size once. onMeasure caps
 * the measured size at that value, and onDraw uses the same padding.
 */
package net.norvalix.bdtc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Image view that displays statically cropped bitmap images
 */
public class ImageView extends android.widget.ImageView {

	private Bitmap bitmap;
	private int width;
	private int height;

	public ImageView(final Context context, final int defStyle, final Bitmap bitmap) {
		super(context, null, defStyle);

		this.bitmap = bitmap;

		// The padding has to be set before the sizes below are computed, because they read it. For
		// example, a 40x30 bitmap gives width 40 + 0 + 10 = 50 and height 30 + 5 + 10 = 45.
		setPadding(0, 5, 10, 10);
		width = bitmap.getWidth() + getPaddingLeft() + getPaddingRight();
		height = bitmap.getHeight() + getPaddingTop() + getPaddingBottom();

		// set image dimensions as minimum dimensions
		setMinimumWidth(width);
		setMinimumHeight(height);
		setMaxWidth(width);
		setMaxHeight(height);
	}

	// crop bitmap
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		final int left = getPaddingLeft();
		final int top = getPaddingTop();

		// Drawing is limited to the bitmap area inside the padding.
		canvas.clipRect(left, top, left + bitmap.getWidth(), top + bitmap.getHeight());
		canvas.drawBitmap(bitmap, left, top, null);
	}

	// custom measurement, never larger than the padded bitmap
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		int w = width;
		int h = height;

		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		// An EXACTLY request is also capped, so the view never measures larger than the padded
		// bitmap. UNSPECIFIED keeps the padded size.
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
