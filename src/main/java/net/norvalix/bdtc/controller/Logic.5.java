package net.norvalix.bdtc.controller;

import android.os.SystemClock;
import android.util.Log;
import java.io.Serializable;

import net.norvalix.bdtc.BDTC;

public final class Logic implements Serializable {

    /*
     * object codes
     */
    private static final byte EMPTY = 0x00;

    /*
     * globals
     */
    private static final int SCREEN_WIDTH = 40;

    private static final int[] NEIGHBOUR_OFFSETS;
    private static final int[] EXPLOSION_OFFSETS;
    private static final int[] DIRECTION_OFFSETS;
    private static final int[] ANIMATION_FRAMES;
    private static final int[] OBJECT_PROPERTIES;
    private static final int[] SCORE_VALUES;
    private static final int[] SPRITE_INDICES;

    private transient long lastRealtime;

    private int caveHeight;
    private int caveWidth;
    private int maxOffset;

    private boolean recountAmoeba;
    private boolean recountSlime;

    private String flyingScoreValue[] = new String[16];
    private double flyingScoreX[] = new double[16];
    private double flyingScoreY[] = new double[16];

    private byte[] caveObjects = new byte[SCREEN_WIDTH * 40];
    private byte[] caveObjectsCopy = new byte[caveObjects.length];

    private short[] caveFlags = new short[caveObjects.length];
    private short[] caveFlagsCopy = new short[caveFlags.length];

    private byte[] caveTriggers = new byte[caveObjects.length];
    private byte[] caveTriggersCopy = new byte[caveTriggers.length];

    private short[] dirtyTable = new short[101];

    private final int[] inventory = new int[6];

    private transient Controller callback;

    /**
     * Turns the cave a quarter turn in place. Width and height swap, and each cell's direction
     * nibble is rotated with it.
     */
    private void rotateCave(boolean clockwise) {
        int oldHeight = caveHeight;
        int oldWidth = caveWidth;

        Log.d("BDTC", "rotating cave from " + caveWidth + "x" + caveHeight + " to " + oldHeight + "x" + oldWidth);

        byte[] objects = caveObjects;
        byte[] objectsCopy = caveObjectsCopy;
        short[] flags = caveFlags;
        short[] flagsCopy = caveFlagsCopy;
        byte[] triggers = caveTriggers;
        byte[] triggersCopy = caveTriggersCopy;

        // Every cell of the scratch buffers is reset first. Cells outside the rotated cave then
        // hold object 17 with zero flags and triggers, not leftovers from earlier.
        for (int d = 0; d < objectsCopy.length; ++d) {
            objectsCopy[d] = 17;
            flagsCopy[d] = 0;
            triggersCopy[d] = 0;
        }

        // each old column becomes a new row
        for (int x = 0; x < oldWidth; ++x) {
            // w walks one destination row. The stride stays 40 whatever the cave width is.
            for (int h = 0, w = x * 40; h < oldHeight; ++h, ++w) {
                byte o;
                short f;
                byte t;
                int d;
                int src;
                if (clockwise) {
                    // Clockwise: new row x, column h reads old row (oldHeight - 1 - h), column x.
                    src = (oldHeight - h - 1) * 40 + x;
                    o = objects[src];
                    f = flags[src];
                    t = triggers[src];
                    d = f & 0xf;
                    if (d != 0) {
                        // Maps direction 1..4 to the next one: 1→2, 2→3, 3→4, 4→1. Zero means no
                        // direction and is kept.
                        d = (d & 0x3) + 1;
                    }
                } else {
                    // Counter-clockwise: new row x, column h reads old row h, column (oldWidth - 1
                    // - x).
                    src = h * 40 + oldWidth - x - 1;
                    o = objects[src];
                    f = flags[src];
                    t = triggers[src];
                    d = f & 0xf;
                    if (d != 0) {
                        // Maps direction 1..4 to the previous one: 1→4, 2→1, 3→2, 4→3.
                        if (--d <= 0) {
                            d = 4;
                        }
                    }
                }
                objectsCopy[w] = o;
                caveFlagsCopy[w] = (short) (f & (~(1 << 5)) & (~(0xf)) | d & 0xf); // clear bit 0x20, rotate direction
                triggersCopy[w] = t;
            }
        }

        caveWidth = oldHeight;
        caveHeight = oldWidth;
        // Example: a new height of 22 gives maxOffset 21 * 40 - 1 = 839.
        maxOffset = (caveHeight - 1) * 40 - 1;

        // The buffers are swapped rather than copied, so the old arrays become the next scratch
        // space without any allocation.
        caveObjects = objectsCopy;
        caveObjectsCopy = objects;

        caveFlags = flagsCopy;
        caveFlagsCopy = flags;

        caveTriggers = triggersCopy;
        caveTriggersCopy = triggers;

        recountAmoeba = true;
        recountSlime = true;
        // Every dirty entry is set to -1 because every cell may have moved.
        for (int i = 0; i < dirtyTable.length; i++) {
            dirtyTable[i] = -1;
        }
        inventory[4]--;
        resetViewport();
        BDTC.stats.inc("total.cave.rotations");
    }

    private boolean isEmptyAt(int offset) {
        return caveObjects[offset] == EMPTY;
    }

    private void clearFlyingScores() {
        for (int i = 0; i < 16; i++) {
            flyingScoreValue[i] = null;
            flyingScoreX[i] = 0;
            flyingScoreY[i] = 0;
        }
    }

    /**
     * The moving object takes bits 0x100 and 0x10. Its direction nibble is set to 1 up, 2 right, 3
     * down or 4 left, judged from the offsets.
     */
    private void moveObject(int from, int to) {
        byte o = caveObjects[from];
        short flagsFrom = caveFlags[from];
        // d keeps the source cell's trigger bits so they can stay behind in the emptied cell.
        int d = (flagsFrom >> 10) & 0xf;

        int f = flagsFrom | 1 << 8 | 1 << 4;
        f &= ~(0xf); // clear direction bits
        f &= ~(0xf << 10); // clear trigger bits

        if (1 == o) {
            // Object 1 carries its own trigger bits with it, so none are left behind (d = 0).
            f |= flagsFrom & 0xf << 10; // keep own trigger bits
            d = 0;
        } else {
            f |= caveFlags[to] & 0xf << 10; // take over target's trigger bits
        }

        // direction of movement
        if (to == from - 1) {
            f |= 4;
        } else if (to == from + 1) {
            f |= 2;
        } else if (to < from) {
            f |= 1;
        } else if (to > from) {
            f |= 3;
        }

        if (42 == o) {
            BDTC.setScreenOn(true);
            // Pickups are handled before the target cell is overwritten. The switch reads what was
            // there.
            lastRealtime = SystemClock.elapsedRealtime();
            switch (caveObjects[to]) {
                case 18:
                    collectDiamond();
                    break;
                case 31:
                    addInventoryItem(1);
                    break;
                case 32:
                    addInventoryItem(3);
                    break;
                case 33:
                    addInventoryItem(4);
                    break;
                default:
                    break;
            }
            activateTrigger(to);
        } else if (1 == o) {
            // Object 1's trigger value counts modulo 4: a left move decrements it (0→3) and a
            // right move increments it (3→0).
            if (4 == (f & 0xf)) {
                f = setTriggerBits(f, (((f >> 10) & 0xf) - 1) & 0x3);
            } else if (2 == (f & 0xf)) {
                f = setTriggerBits(f, (((f >> 10) & 0xf) + 1) & 0x3);
            }
        }

        caveObjects[to] = o;
        caveFlags[to] = (short) f;
        markDirtyAround(to);

        caveObjects[from] = EMPTY;
        // The emptied cell gets flag 0x10 plus the trigger value it held before the move.
        caveFlags[from] = (short) setTriggerBits(16, d);
        markDirtyAround(from);
    }

}
