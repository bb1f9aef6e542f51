/*
 * Defines a premium cave pack read from R.raw.bdvol1caves. It either loads progress from
 * "bdvol1.pack" or, when Constants.label is set, clears its counts without loading. Every locked
 * exit uses the same closed outbox, and indexes 11 and 20 get the diamond when open. A 20-row
 * table gives 12 ints per cave. Revealed flags and special flags both repeat every five caves.
 * getCount is made to report getTotal(), and the pack shares its music resource with
 * BdckitCavePack.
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

public final class Bdvol1CavePack extends CavePack {

	public Bdvol1CavePack(final Context ctx) {
		super(R.raw.bdvol1caves, 16, 4, 0, 5);

		// Loading happens only when Constants.label is null. initDefaults runs first so that
		// revealed is allocated before loadState applies saved progress.
		if (Constants.label == null) {
			initDefaults();
			Log.d("BDTC", "loading " + ctx.getResources().getString(R.string.BDVOL1CavePackName) + " data");
			super.loadState("BDTC", ctx, "bdvol1.pack");
		} else {
			// In the other branch the pack reads nothing: resourceId becomes -1 and every count is
			// set to 0.
			resourceId = -1;
			mainCount = 0;
			extraCount = 0;
			bonusCount = 0;
			stride = 0;
		}
	}

	@Override
	public Bitmap getExitImage(final int index, final BitmapCache bitmapCache) {
		// Every index, bonus or not, gets the same closed outbox. Only getOpenExitImage treats
		// indexes 11 and 20 differently.
		return bitmapCache.getOutboxClosed(true);
	}

	@Override
	public String getPackId() {
		return "bdvol1cavepack";
	}

	@Override
	public String getName(Resources r) {
		return r.getString(R.string.BDVOL1CavePackName);
	}

	@Override
	public void saveData(final Context ctx) {
		Log.d("BDTC", "saving " + ctx.getResources().getString(R.string.BDVOL1CavePackName) + " data");
		// The file name must match the one passed to loadState in the constructor.
		super.saveState("BDTC", ctx, "bdvol1.pack");
	}

	@Override
	public int[] getCaveColors(final int caveIndex) {
		// Rebuilt on every call, so the returned row can be changed without affecting later calls.
		// The table has 20 rows of 12 ints, so valid values of caveIndex run from 0 to 19, and any
		// other value throws ArrayIndexOutOfBoundsException.
		final int layouts[][] = {
				{255, 255, 255, 163, 110, 48, 84, 84, 84, 0, 0, 0},
				{255, 255, 255, 210, 136, 126, 157, 84, 196, 0, 0, 0},
				{255, 255, 255, 107, 85, 0, 163, 110, 48, 0, 0, 0},
				{255, 255, 255, 157, 84, 196, 163, 110, 48, 0, 0, 0},
				{255, 255, 255, 141, 128, 243, 155, 77, 66, 0, 0, 0},
				{255, 255, 255, 210, 136, 126, 107, 85, 0, 0, 0, 0},
				{255, 255, 255, 141, 128, 243, 210, 136, 126, 0, 0, 0},
				{120, 191, 78, 107, 85, 0, 210, 136, 126, 0, 0, 0},
				{255, 255, 255, 155, 77, 66, 141, 128, 243, 0, 0, 0},
				{255, 255, 255, 75, 61, 183, 193, 193, 193, 0, 0, 0},
				{255, 255, 255, 163, 110, 48, 157, 84, 196, 0, 0, 0},
				{255, 255, 255, 163, 110, 48, 75, 61, 183, 0, 0, 0},
				{255, 255, 255, 100, 100, 100, 163, 110, 48, 0, 0, 0},
				{255, 255, 255, 146, 146, 146, 210, 136, 126, 0, 0, 0},
				{255, 255, 255, 75, 61, 183, 163, 110, 48, 0, 0, 0},
				{120, 191, 78, 75, 61, 183, 163, 110, 48, 0, 0, 0},
				{255, 255, 255, 146, 146, 146, 163, 110, 48, 0, 0, 0},
				{255, 255, 255, 163, 110, 48, 141, 128, 243, 0, 0, 0},
				{255, 255, 255, 107, 85, 0, 210, 136, 126, 0, 0, 0},
				{255, 255, 255, 75, 61, 183, 163, 110, 48, 0, 0, 0},
		};
		return layouts[caveIndex];
	}

	@Override
	public Bitmap getOpenExitImage(final int index, final BitmapCache bitmapCache) {
		// Indexes 11 and 20 get the diamond image; all other indexes get the open outbox.
		if (11 == index || 20 == index) {
			// bonus cave
			return bitmapCache.getDiamond2(true);
		} else {
			// regular cave
			return bitmapCache.getOutboxOpened(true);
		}
	}

	@Override
	protected void initDefaults() {
		revealed = new boolean[getTotal()];
		if (Constants.debugEnabled) {
			for (int i = 0; i < revealed.length; i++) {
				revealed[i] = true;
			}
		} else {
			// Reveals every fifth entry from 0; with 20 entries that is 0, 5, 10 and 15.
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
			labels[i] = r.getString(2131099792 + i);
		}
		return labels;
	}

	@Override
	public String getHexId() {
		return Long.toHexString(0xbd1).toLowerCase();
	}

	@Override
	public String getCaption(final Resources r) {
		return r.getString(R.string.BDVol1OutroStoryCaption);
	}

	@Override
	public int getCount() {
		// Makes getCount agree with getTotal, which sizes revealed, the labels and the flags in
		// this class.
		return getTotal();
	}

	@Override
	public InputStream openStory(final Resources r) {
		// The caller owns the returned stream and must close it.
		final InputStream is = r.openRawResource(R.raw.bdvol1_outro_story);
		return is;
	}

	@Override
	public int[] getSpecialFlags() {
		final int[] flags = new int[getTotal()];
		for (int i = 0; i < flags.length; i++) {
			// Index i gets 2 when i % 5 is 4, that is at 4, 9, 14 and 19. Each flagged index
			// closes a group of five that opens at a revealed index.
			if (4 == (i % 5)) {
				// every fifth cave
				flags[i] = 2;
			} else {
				flags[i] = 0;
			}
		}
		return flags;
	}

	@Override
	public int getCost() {
		return 500;
	}

	@Override
	public boolean isPremium() {
		return true;
	}

	@Override
	public int getMusicResId() {
		// This is the same music resource that BdckitCavePack returns.
		return R.raw.bg_music_bdvol1;
	}
}
