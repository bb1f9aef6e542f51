/*
 * Image button that, for a pack whose purchase check fails, draws a lock bitmap in its
 * bottom-right corner. The lock is decoded once, copied to a mutable bitmap and stamped with
 * rotated purchase text. The result is cached in a static field shared by every instance, so that
 * text is rendered only once. The pack must be set through setPack, which also enables the button,
 * and the size comes from the drawable as in CaveButton.
 */
package net.norvalix.bdtc.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.CavePackSource;

/**
 * Cave pack button that displays a lock overlay if pack isn't purchased
 */
public class CavePackButton extends ImageButton {

	private static Bitmap lockedBitmap = null;
	private CavePackSource pack;

	public CavePackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CavePackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public final void setPack(CavePackSource pack) {
		this.pack = pack;
		// Enabling here lets onDraw show the lock as soon as a pack is assigned.
		setEnabled(true);
	}

	// draw cave pack lock icon
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// The purchase is checked on every draw, so the lock disappears on the first redraw after
		// the check starts returning true.
		if (pack != null && isEnabled() && !pack.checkPurchase(BDTC.instance)) {
			// create lock bitmap
			final Resources res = getResources();

			if (lockedBitmap == null) {
				lockedBitmap = BitmapFactory.decodeResource(res, R.drawable.cavepack_locked);
				// Canvas needs a mutable bitmap, and a decoded resource may be immutable, so a
				// mutable ARGB_8888 copy is drawn on instead.
				lockedBitmap = lockedBitmap.copy(Bitmap.Config.ARGB_8888, true);

				int x = lockedBitmap.getWidth() / 2;
				final int y = lockedBitmap.getHeight() / 2;
				final String text = res.getString(R.string.iap_buy);
				Paint paint;

				paint = new Paint();
				paint.setColor(Color.WHITE);
				paint.setTextAlign(Align.CENTER);
				paint.setTypeface(Typeface.DEFAULT_BOLD);
				paint.setAntiAlias(true);

				final Rect r = new Rect();

				// shrink text until it fits the bitmap width
				int textSize = 40;

				// Starts at size 40 and steps down one size at a time until the text is narrower
				// than the bitmap. Because the size is tested after measuring, the loop stops at
				// size 7 at the latest even if the text never fits.
				while (true) {
					paint.setTextSize(textSize);
					paint.getTextBounds(text, 0, text.length(), r);
					if (textSize < 8 || r.width() < lockedBitmap.getWidth()) {
						break;
					}
					textSize--;
				}

				Canvas c = new Canvas(lockedBitmap);
				// Rotates 15 degrees about the bitmap's centre, so the text is tilted in place.
				c.rotate(15.0f, x, y);
				// Moves the baseline down by a third of the last measured text height, which
				// roughly centres the text vertically on the point.
				c.drawText(text, x, y + r.height() / 3, paint);
			}

			final Bitmap b = lockedBitmap;

			// Aligns the lock's bottom-right corner with the button's bottom-right corner.
			canvas.drawBitmap(b, getWidth() - b.getWidth(), getHeight() - b.getHeight(), null);
		}
	}

	// custom measurement based on the drawable's size
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// As in CaveButton, the size comes only from the drawable, and the measure specs are
		// ignored.
		final Drawable drawable = getDrawable();

		// use intrinsic bitmap dimensions
		final int w = drawable.getIntrinsicWidth();
		final int h = drawable.getIntrinsicHeight();

		setMeasuredDimension(w, h);

		// pin minimum size to the intrinsic size
		setMinimumWidth(w);
		setMinimumHeight(h);
	}
}
