/*
 * Holds the shared state of a cave pack: the resource id and cave counts passed in by a subclass
 * constructor, and one revealed flag per cave. Subclasses must implement initDefaults to build
 * revealed; loadState calls it whenever the saved array can't be read, and saveState writes the
 * array back through CipherStreams. Most getters return fixed defaults that subclasses override,
 * while getTotal, isRevealed and reveal work directly on the counts and the revealed array.
 */
package net.norvalix.bdtc.cavepacks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.vending.billing.MarketIAP;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import net.norvalix.bdtc.R;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.util.RawResourceReader;
import net.norvalix.bdtc.storage.CipherStreams;

public abstract class CavePack implements CavePackSource {
    // transient resourceId, mainCount, extraCount, bonusCount, stride
    protected transient int resourceId, mainCount, extraCount, bonusCount, stride;
    /**
     * Indexed by cave number and set by initDefaults or loadState; it stays null until one of them
     * runs, so isRevealed and reveal depend on that first.
     */
    protected boolean[] revealed;

    protected CavePack(int resourceId, int mainCount, int extraCount, int bonusCount, int stride) {
        this.resourceId = resourceId;
        this.mainCount = mainCount;
        this.extraCount = extraCount;
        this.bonusCount = bonusCount;
        this.stride = stride;
    } // CavePack

    public Bitmap getExitImage(int caveIndex, BitmapCache cache) {
        return cache.getOutboxClosed(false);
    } // getExitImage

    public boolean checkPurchase(MarketIAP billing) {
        return billing.isPurchased(this);
    } // checkPurchase

    protected final void loadState(String tag, Context context, String name) {
        ObjectInputStream input = null;
        try {
            input = CipherStreams.openEncryptedInput(context, name);
            // The saved file holds only this array, and a class or cast failure lands in the
            // generic catch below.
            revealed = (boolean[])input.readObject();
        } catch(FileNotFoundException e0) {
            // A missing file is the normal first-run case, so defaults are used without logging.
            initDefaults();
        } catch(Exception e1) {
            Log.e(tag, "error", e1);
            initDefaults();
        } finally {
            if (null != input) {
                try {
                    input.close();
                } catch(IOException e) {
                    // A close failure is only logged, because revealed already holds its value.
                    Log.e(tag, "error", e);
                } // try
            } // if
        } // try
    } // loadState

    public final byte[] readRawBytes(Resources resources, int resId) throws IOException {
        // Passes this pack's resourceId along with resId, so both ids reach the reader.
        return RawResourceReader.readRawResource(resources, resourceId, resId);
    } // readRawBytes

    public int[] getCaveColors(int caveIndex) {
        return null;
    } // getCaveColors

    public Bitmap getOpenExitImage(int caveIndex, BitmapCache cache) {
        return cache.getOutboxOpened(false);
    } // getOpenExitImage

    protected abstract void initDefaults();

    protected final void saveState(String tag, Context context, String name) {
        ObjectOutputStream output = null;
        try {
            output = CipherStreams.openEncryptedOutput(context, name);
            // Only the live array is written; the counts and resourceId are not saved, since the
            // subclass constructor supplies them each time.
            output.writeObject(revealed);
            output.flush();
        } catch(Exception e1) {
            // Failures are logged and swallowed, so callers can't tell that a save failed.
            Log.e(tag, "error", e1);
        } finally {
            if (null != output) {
                try {
                    output.close();
                } catch(IOException e) {
                    Log.e(tag, "error", e);
                } // try
            } // if
        } // try
    } // saveState

    public final boolean isRevealed(int index) {
        // An index outside 0 to getTotal()-1 throws ArrayIndexOutOfBoundsException.
        return revealed[index];
    } // isRevealed

    public final void reveal(int index) {
        // This changes memory only; it persists once saveState runs.
        revealed[index] = true;
    } // reveal

    public int getCount() {
        return mainCount;
    } // getCount

    public int getCost() {
        return Integer.MAX_VALUE;
    } // getCost

    public boolean isPremium() {
        return false;
    } // isPremium

    public int getMusicResId() {
        return R.raw.bg_music;
    } // getMusicResId

    public int getLimit() {
        return Integer.MAX_VALUE;
    } // getLimit

    public final int getTotal() {
        // For example, 16 main + 4 extra + 0 bonus gives 20.
        return mainCount + extraCount + bonusCount;
    } // getTotal

    public final int getStride() {
        return stride;
    } // getStride

    public final boolean[] getRevealedFlags() {
        // Returns the array itself, not a copy, so changes made by the caller alter this pack's
        // state.
        return revealed;
    } // getRevealedFlags
} // CavePack
