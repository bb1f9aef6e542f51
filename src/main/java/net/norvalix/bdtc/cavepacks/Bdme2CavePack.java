/*
 * Defines the largest cave pack shown, built from R.raw.bdme2caves, whose progress is always
 * loaded from and saved to "bdme2.pack". The index equal to mainCount is drawn as a crystal, and
 * indexes 14 and 31 use bonus images. By default the first ten caves are revealed, plus every
 * fifth cave after them. checkPurchase accepts any purchase state and getPackId returns null. The
 * last cave is flagged as special, and the pack has a fixed cost and limit.
 */
package net.norvalix.bdtc.cavepacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.vending.billing.MarketIAP;

import java.io.InputStream;

import net.norvalix.bdtc.R;
import net.norvalix.bdtc.constants.Constants;
import net.norvalix.bdtc.graphics.BitmapCache;

public final class Bdme2CavePack extends CavePack {

	public Bdme2CavePack(final Context ctx) {
		super(R.raw.bdme2caves, 30, 0, 1, 3);

		// Unlike the other packs, there is no Constants.label check here, so defaults and saved
		// state are loaded on every construction.
		initDefaults();
		Log.d("BDTC", "loading " + ctx.getResources().getString(R.string.BDME2CavePackName) + " data");
		super.loadState("BDTC", ctx, "bdme2.pack");
	}

	@Override
	public Bitmap getExitImage(final int index, final BitmapCache bitmapCache) {
		// The crystal test comes first, so if mainCount equals 14 or 31 the crystal image is
		// chosen over the diamond box.
		if (mainCount == index) {
			// inactive crystal
			return bitmapCache.getCrystalStatic();
		} else if (14 == index || 31 == index) {
			// locked bonus cave
			return bitmapCache.getDiamondBox();
		} else {
			// locked regular cave
			return bitmapCache.getOutboxClosed(false);
		}
	}

	@Override
	public boolean checkPurchase(final MarketIAP iap) {
		return true;
	}

	@Override
	public String getPackId() {
		return null;
	}

	@Override
	public String getName(Resources r) {
		return r.getString(R.string.BDME2CavePackName);
	}

	@Override
	public void saveData(final Context ctx) {
		Log.d("BDTC", "saving " + ctx.getResources().getString(R.string.BDME2CavePackName) + " data");
		super.saveState("BDTC", ctx, "bdme2.pack");
	}

	@Override
	public Bitmap getOpenExitImage(final int index, final BitmapCache bitmapCache) {
		// Uses the same test order and bonus indexes as getExitImage, so each locked image has a
		// matching open image.
		if (mainCount == index) {
			// active crystal
			return bitmapCache.getCrystalWaving();
		} else if (14 == index || 31 == index) {
			// bonus cave
			return bitmapCache.getDiamond2(false);
		} else {
			// regular cave
			return bitmapCache.getOutboxOpened(false);
		}
	}

	@Override
	protected void initDefaults() {
		revealed = new boolean[getCount()];
		if (Constants.debugEnabled) {
			for (int i = 0; i < revealed.length; i++) {
				revealed[i] = true;
			}
		} else {
			// Needs revealed to hold at least 10 entries, or this loop throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < 10; i++) {
				revealed[i] = true;
			}
			// Indexes 0 and 5 are already set by the first loop, so this loop only adds 10, 15, 20
			// and so on.
			for (int i = 0; i < revealed.length; i += 5) {
				revealed[i] = true;
			}
		}
	}

	@Override
	public String[] getLabels(final Resources r) {
		final String[] labels = new String[getTotal()];
		for (int i = 0; i < labels.length; i++) {
			// cave labels are consecutive string resources
			labels[i] = r.getString(2131099701 + i);
		}
		return labels;
	}

	@Override
	public String getHexId() {
		return Long.toHexString(0xbde2).toLowerCase();
	}

	@Override
	public String getCaption(final Resources r) {
		return r.getString(R.string.BDME2OutroStoryCaption);
	}

	@Override
	public int getCost() {
		return 1000;
	}

	@Override
	public int getLimit() {
		return 15000;
	}

	@Override
	public InputStream openStory(final Resources r) {
		final InputStream is = r.openRawResource(R.raw.bdme2_outro_story);
		return is;
	}

	@Override
	public int[] getSpecialFlags() {
		final int[] flags = new int[getTotal()];
		for (int i = 0; i < flags.length; i++) {
			flags[i] = 0;
		}
		// The last entry alone gets 1. An empty array would throw ArrayIndexOutOfBoundsException
		// here.
		flags[flags.length -1] = 1;
		return flags;
	}
}
