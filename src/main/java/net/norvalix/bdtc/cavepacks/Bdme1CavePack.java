/*
 * Defines a cave pack with 16 main caves, read from R.raw.bdme1caves. Its progress is saved to
 * "bdme1.pack", or the counts are zeroed when Constants.label is set. It reveals every fourth cave
 * by default, gives bonus images to indexes 6 and 17, and flags only the last cave as special. It
 * also sets a fixed cost and a limit.
 */
package net.norvalix.bdtc.cavepacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.InputStream;

import net.norvalix.bdtc.R;
import net.norvalix.bdtc.constants.Constants;
import net.norvalix.bdtc.graphics.BitmapCache;

public final class Bdme1CavePack extends CavePack {

	public Bdme1CavePack(final Context ctx) {
		super(R.raw.bdme1caves, 16, 0, 1, 1);

		// State is loaded only when Constants.label is null. In the other branch resourceId
		// becomes -1 and all counts are zeroed.
		if (Constants.label == null) {
			initDefaults();
			Log.d("BDTC", "loading " + ctx.getResources().getString(R.string.BDME1CavePackName) + " data");
			super.loadState("BDTC", ctx, "bdme1.pack");
		} else {
			resourceId = -1;
			mainCount = 0;
			extraCount = 0;
			bonusCount = 0;
			stride = 0;
		}
	}

	@Override
	public Bitmap getExitImage(final int index, final BitmapCache bitmapCache) {
		// Indexes 6 and 17 get the diamond box. Any other index gets the closed outbox, called
		// with false where BdckitCavePack passes true.
		if (6 == index || 17 == index) {
			// locked bonus cave
			return bitmapCache.getDiamondBox();
		} else {
			// locked regular cave
			return bitmapCache.getOutboxClosed(false);
		}
	}

	@Override
	public String getPackId() {
		return "bdme1cavepack";
	}

	@Override
	public String getName(Resources r) {
		return r.getString(R.string.BDME1CavePackName);
	}

	@Override
	public void saveData(final Context ctx) {
		Log.d("BDTC", "saving " + ctx.getResources().getString(R.string.BDME1CavePackName) + " data");
		super.saveState("BDTC", ctx, "bdme1.pack");
	}

	@Override
	public Bitmap getOpenExitImage(final int index, final BitmapCache bitmapCache) {
		if (6 == index || 17 == index) {
			// bonus cave
			return bitmapCache.getDiamond2(false);
		} else {
			// regular cave
			return bitmapCache.getOutboxOpened(false);
		}
	}

	@Override
	protected void initDefaults() {
		// Sized with getCount(), which this class does not override, while getLabels and
		// getSpecialFlags size their arrays with getTotal().
		revealed = new boolean[getCount()];
		if (Constants.debugEnabled) {
			for (int i = 0; i < revealed.length; i++) {
				revealed[i] = true;
			}
		} else {
			// Reveals every fourth entry from 0: that is 0, 4, 8, 12 and so on.
			for (int i = 0; i < revealed.length; i += 4) {
				revealed[i] = true;
			}
		}
	}

	@Override
	public String[] getLabels(final Resources r) {
		final String[] labels = new String[getTotal()];
		for (int i = 0; i < labels.length; i++) {
			// cave labels are consecutive string resources
			labels[i] = r.getString(2131099734 + i);
		}
		return labels;
	}

	@Override
	public String getHexId() {
		return Long.toHexString(0xbde1).toLowerCase();
	}

	@Override
	public String getCaption(final Resources r) {
		return r.getString(R.string.BDME1OutroStoryCaption);
	}

	@Override
	public int getCost() {
		return 200;
	}

	@Override
	public int getLimit() {
		return 2000;
	}

	@Override
	public InputStream openStory(final Resources r) {
		// The caller must close the returned stream.
		final InputStream is = r.openRawResource(R.raw.bdme1_outro_story);
		return is;
	}

	@Override
	public int[] getSpecialFlags() {
		final int[] flags = new int[getTotal()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		// Only the last entry is set to 1. This requires getTotal() to be at least 1, since an
		// empty array throws ArrayIndexOutOfBoundsException here.
		flags[flags.length -1] = 1;
		return flags;
	}
}
