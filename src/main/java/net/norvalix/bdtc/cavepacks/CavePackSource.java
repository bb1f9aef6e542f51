/*
 * Declares everything the game asks of a cave pack: naming, pricing and purchase checks, per-cave
 * images, colors, labels and flags, reveal state and its saving, and raw data and story streams.
 * CavePack implements the state-handling part and leaves pack-specific details to subclasses.
 */
package net.norvalix.bdtc.cavepacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;

import com.android.vending.billing.MarketIAP;

import java.io.IOException;
import java.io.InputStream;

import net.norvalix.bdtc.graphics.BitmapCache;

/**
 * Per-cave methods take an index from 0 up to one less than the pack's total cave count.
 */
public interface CavePackSource {

    public Bitmap getExitImage(int caveIndex, BitmapCache cache);

    public String getPackId();

    public String getName(Resources resources);

    public void saveData(Context context);

    public boolean isRevealed(int caveIndex);

    public void reveal(int caveIndex);

    public boolean checkPurchase(MarketIAP billing);

    /**
     * Throws IOException when the raw data can't be read.
     */
    public byte[] readRawBytes(Resources resources, int resId) throws IOException;

    public int[] getCaveColors(int caveIndex);

    public Bitmap getOpenExitImage(int caveIndex, BitmapCache cache);

    public int getCount();

    public int getCost();

    public boolean isPremium();

    public int getMusicResId();

    public int getLimit();

    public String[] getLabels(Resources resources);

    public int getStride();

    public int[] getSpecialFlags();

    public String getHexId();

    public String getCaption(Resources resources);

    public InputStream openStory(Resources resources);

    public boolean[] getRevealedFlags();
} // CavePackSource
