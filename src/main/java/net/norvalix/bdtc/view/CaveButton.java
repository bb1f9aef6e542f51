/*
 * Image button that, while enabled, draws a cave name and a centred row of per-difficulty markers
 * along the bottom, on top of its image. Callers set the name and the completion array before the
 * button is drawn, because onDraw reads both. The marker bitmaps are decoded once into static
 * fields that every instance shares. onMeasure ignores the parent's constraints and pins the size
 * to the drawable's intrinsic size.
 */
package net.norvalix.bdtc.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import java.util.Arrays;

import net.norvalix.bdtc.R;

/**
 * Cave button that displays cave difficulties
 */
public class CaveButton extends ImageButton {

	private static Bitmap completedBitmap = null;
	private static Bitmap notCompletedBitmap = null;
	private String caveName;
	/**
	 * Holds one entry per difficulty, and true selects the completed marker. The array reference
	 * is kept as given, so later changes by the caller show on the next draw. It must be non-null
	 * when the button is drawn enabled, because its length is read there.
	 */
	private boolean[] caveCompleted;

	public CaveButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CaveButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void setCaveName(final String name) {
		caveName = name;
	}

	public final void setCaveCompleted(final boolean[] completed) {
		caveCompleted = completed;
	}

	// draw cave difficulties
	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);

		// A disabled button shows only its image, with no name and no markers.
		if (isEnabled()) {
			Paint caveNamePaint = new Paint();
			caveNamePaint.setColor(Color.WHITE);
			caveNamePaint.setShadowLayer(8.0f, 0.0f, 0.0f, Color.BLACK);
			caveNamePaint.setTextSize(40.0f);
			caveNamePaint.setTextAlign(Align.CENTER);
			// Align.CENTER centres the text horizontally. The y value is the baseline, so the text
			// sits just above the vertical middle.
			canvas.drawText(caveName, getWidth() / 2, getHeight() / 2, caveNamePaint);

			// cave difficulties
			final int difficultiesCount = caveCompleted.length;

			// The first enabled button to draw decodes the bitmap, and every later draw on any
			// instance reuses it.
			if (completedBitmap == null) {
				completedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.difficulty_completed);
			}

			final Bitmap completed = completedBitmap;

			if (notCompletedBitmap == null) {
				notCompletedBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.difficulty_not_completed);
			}

			final Bitmap notCompleted = notCompletedBitmap;

			// Every marker is spaced by the completed bitmap's width. For example, 3 difficulties
			// with 20 px markers on a 100 px button give a total of 60 and a start x of 20, so the
			// markers sit at 20, 40 and 60.
			final int totalWidth = difficultiesCount * completed.getWidth();

			int x = (getWidth() - totalWidth) / 2;
			// Bottom-aligns the markers, using the completed bitmap's height.
			final int y = getHeight() - completed.getHeight();

			for (final boolean b : caveCompleted) {
				canvas.drawBitmap(b ? completed : notCompleted, x, y, null);
				x += completed.getWidth();
			}
		}
	}

	// custom measurement based on the drawable's size
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// getDrawable must return non-null. The measure specs are not consulted.
		final Drawable drawable = getDrawable();

		// use intrinsic bitmap dimensions
		final int w = drawable.getIntrinsicWidth();
		final int h = drawable.getIntrinsicHeight();

		setMeasuredDimension(w, h);

		// pin minimum and maximum size to the intrinsic size
		setAdjustViewBounds(false);
		setMinimumWidth(w);
		setMinimumHeight(h);
		setMaxWidth(w);
		setMaxHeight(h);
	}

	@Override
	public String toString() {
		final StringBuilder b = new StringBuilder();
		b.append("CaveButton(");
		b.append("caveName=");
		b.append(caveName);
		b.append(", caveCompleted=");
		// The null check lets toString work before setCaveCompleted is called.
		b.append(caveCompleted == null ? null : Arrays.toString(caveCompleted));
		b.append(")");

		return b.toString();
	}
}
