/*
 * Defines a premium pack of 20 caves whose revealed flags persist through CipherStreams under the
 * file name bdvol2.pack. The constructor sets default flags and then loads saved ones through the
 * base class's loadState, and saveData writes them back with saveState under the same name.
 * Per-cave lookups such as colors, labels, exit images and special flags are derived from the cave
 * index, and most of them are sized by getTotal().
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

public final class BdVol2CavePack extends CavePack {
    public BdVol2CavePack(Context context) {
        // The counts 16 main, 4 extra and 0 bonus give getTotal() = 20, which sizes the revealed,
        // label and flag arrays; the stride is 5.
        super(R.raw.bdvol2caves, 16, 4, 0, 5);
        // State is loaded only when Constants.label is null; otherwise every count is zeroed and
        // resourceId is set to -1, so getTotal() returns 0 and no file is read.
        if (Constants.label == null) {
            // Defaults are set first; loadState then replaces revealed with the saved array when
            // the file reads, and calls initDefaults again on any error.
            initDefaults();
            Log.d("BDTC", "loading " + context.getResources().getString(R.string.BDVOL2CavePackName) + " data");
            loadState("BDTC", context, "bdvol2.pack");
        } else {
            resourceId = -1;
            mainCount = 0;
            extraCount = 0;
            bonusCount = 0;
            stride = 0;
        } // if
    } // BdVol2CavePack

    @Override
    public final Bitmap getExitImage(int caveIndex, BitmapCache cache) {
        // Unlike the base version, this asks the cache with true.
        return cache.getOutboxClosed(true);
    } // getExitImage

    @Override
    public final String getPackId() {
        return "bdvol2cavepack";
    } // getPackId

    @Override
    public final String getName(Resources resources) {
        return resources.getString(R.string.BDVOL2CavePackName);
    } // getName

    @Override
    public final void saveData(Context context) {
        Log.d("BDTC", "saving " + context.getResources().getString(R.string.BDVOL2CavePackName) + " data");
        // The name must match the one the constructor passes to loadState, or saved progress is
        // never read back.
        saveState("BDTC", context, "bdvol2.pack");
    } // saveData

    /**
     * One row per cave, 20 rows to match getTotal(); each row holds twelve values in groups of
     * three.
     */
    private static final int[][] layouts = {
        {0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x54, 0x54, 0x54, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x78, 0xbf, 0x4e, 0x9d, 0x54, 0xc4, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x9d, 0x54, 0xc4, 0xa3, 0x6e, 0x30, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x78, 0xbf, 0x4e, 0xa3, 0x6e, 0x30, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x8d, 0x80, 0xf3, 0x9b, 0x4d, 0x42, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x4b, 0x3d, 0xb7, 0x92, 0x92, 0x92, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x6b, 0x55, 0, 0xd2, 0x88, 0x7e, 0, 0, 0},
        {0x78, 0xbf, 0x4e, 0xd2, 0x88, 0x7e, 0x9d, 0x54, 0xc4, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x78, 0xbf, 0x4e, 0x6b, 0x55, 0, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x4b, 0x3d, 0xb7, 0xc1, 0xc1, 0xc1, 0, 0, 0},
        {0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x54, 0x54, 0x54, 0, 0, 0},
        {0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x4b, 0x3d, 0xb7, 0, 0, 0},
        {0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x8d, 0x80, 0xf3, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x6b, 0x55, 0, 0xd2, 0x88, 0x7e, 0, 0, 0},
        {0xff, 0xff, 0xff, 0xa3, 0x6e, 0x30, 0x4b, 0x3d, 0xb7, 0, 0, 0},
        {0x78, 0xbf, 0x4e, 0x4b, 0x3d, 0xb7, 0xd2, 0x88, 0x7e, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x6b, 0x55, 0, 0xa3, 0x6e, 0x30, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x8d, 0x80, 0xf3, 0xd2, 0x88, 0x7e, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x6b, 0x55, 0, 0xd2, 0x88, 0x7e, 0, 0, 0},
        {0xff, 0xff, 0xff, 0x4b, 0x3d, 0xb7, 0xa3, 0x6e, 0x30, 0, 0, 0}
    };

    /**
     * caveIndex must be 0..19 or the array lookup throws.
     */
    @Override
    public final int[] getCaveColors(int caveIndex) {
        // callers get their own copy of the row
        return layouts[caveIndex].clone();
    } // getCaveColors

    @Override
    public final Bitmap getOpenExitImage(int caveIndex, BitmapCache cache) {
        // Caves 10 and 19 show the diamond image when in their alternate state; every other cave
        // shows the opened outbox.
        if (10 == caveIndex || 19 == caveIndex) {
            return cache.getDiamond2(true);
        } // if
        return cache.getOutboxOpened(true);
    } // getOpenExitImage

    @Override
    protected final void initDefaults() {
        // There is one flag per cave, and debug builds reveal all 20.
        revealed = new boolean[getTotal()];
        if (Constants.debugEnabled) {
            for (int i=0; i<revealed.length; ++i) {
                revealed[i] = true;
            } // for
        } else {
            // Without debug, every fifth cave starts revealed: with 20 caves, indexes 0, 5, 10 and
            // 15.
            for (int i=0; i<revealed.length; i+=5) {
                revealed[i] = true;
            } // for
        } // if
    } // initDefaults

    @Override
    public final String[] getLabels(Resources resources) {
        // With 20 caves this reads 20 strings, from the base id plus 0 through the base id plus
        // 19.
        String[] result = new String[getTotal()];
        for (int i=0; i<result.length; ++i) {
            // cave label strings use consecutive resource ids
            result[i] = resources.getString(2131099770 + i);
        } // for
        return result;
    } // getLabels

    @Override
    public final String getHexId() {
        // The id is the lowercase hex form of a fixed number.
        return Long.toHexString(3026L).toLowerCase();
    } // getHexId

    @Override
    public final String getCaption(Resources resources) {
        return resources.getString(R.string.BDVol2OutroStoryCaption);
    } // getCaption

    @Override
    public final int getCount() {
        // This counts every cave, extras included (20), where the base getCount returns only
        // mainCount (16).
        return getTotal();
    } // getCount

    @Override
    public final InputStream openStory(Resources resources) {
        return resources.openRawResource(R.raw.bdvol2_outro_story);
    } // openStory

    @Override
    public final int[] getSpecialFlags() {
        int[] result = new int[getTotal()];
        for (int i=0; i<result.length; ++i) {
            // The last cave of each group of five gets flag 2, so with 20 caves indexes 4, 9, 14
            // and 19 get 2 and all others get 0.
            if (4 == (i % 5)) {
                result[i] = 2;
            } else {
                result[i] = 0;
            } // if
        } // for
        return result;
    } // getSpecialFlags

    @Override
    public final int getCost() {
        // The fixed price 500 replaces the base Integer.MAX_VALUE, and isPremium below returns
        // true.
        return 500;
    } // getCost

    @Override
    public final boolean isPremium() {
        return true;
    } // isPremium

    @Override
    public final int getMusicResId() {
        // Overrides the base default music.
        return R.raw.bg_music_bdvol2;
    } // getMusicResId
} // BdVol2CavePack
