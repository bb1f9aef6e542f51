package net.norvalix.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Region;
import android.os.SystemClock;
import android.view.View;
import java.io.Serializable;
import java.util.Random;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.stats.StatsManager;

/**
 * Game logic for one cave. Cells live in flat arrays 40 cells wide, so a row step is 40 and a cell
 * at column x, row y has offset 40 * y + x. 1600 cells make 40 rows. Each dirtyTable entry covers
 * 16 cells, so 100 blocks cover the cave.
 */
public final class Logic implements Serializable {
    private static final int[] bonusFrames;
    private static final int[] amoebaFrameTable;
    private static final int[] amoebaDirOffsets;
    private static final int[] amoebaGrowthTable;
    private static final int[] explosionSteps;
    private static final int[] boulderSteps;
    private static final int[] coordTable;
    private static final int[] dirtTileTable;
    private static final int[] diamondTileTable;
    private static final int[] delayTable;
    private static final byte[] bounceSequence;
    private static final int[] dirtyBitMasks;
    /**
     * Object code per cell. The meaning of the low bits of the matching caveFlags entry depends on
     * the object stored here.
     */
    private byte[] caveObjects = new byte[1600];
    private short[] caveFlags = new short[1600];
    /**
     * One bit mask per 16-cell block. A cell is only looked at when its bit, picked through
     * dirtyBitMasks, is set in its block's entry.
     */
    private short[] dirtyTable = new short[101];
    private final Random random = new Random();
    private String[] flyingScoreValue = new String[16];
    private double[] flyingScoreStepX = new double[16];
    private double[] flyingScoreStepY = new double[16];
    private double[] flyingScoreX = new double[16];
    private double[] flyingScoreY = new double[16];
    private double[] flyingScoreSize = new double[16];
    private double[] flyingScoreSizeStep = new double[16];
    private int rockfordX;
    private int rockfordY;
    private boolean magicWallActive;
    private int score;
    private int gameTime;
    private int slimePermeability;
    private int[] rockfordAnimation;
    private int[] lastRockfordAnimation;
    private int animationIndex;
    private long nextIdleAnimationTimestamp;
    private int caveTime;
    private int magicWallTime;
    private int random_seed_1;
    private int lastAmoebaIndexThatCanGrow;
    private int amoebaGrowCheckCount;
    private int amoebaSlowGrowthTime;
    private int maxAmoebas;
    private boolean caveCompleted;
    /**
     * Offsets of the amoeba cells. Only the first amoebaCount entries are valid.
     */
    private final short[] amoebaList = new short[368];
    /**
     * Offsets of the slime cells. Only the first slimeCount entries are valid.
     */
    private final short[] slimeList = new short[128];
    private transient View gameView;
    private transient BitmapCache graphics;
    private transient Context context;
    private boolean retroGfx;
    private transient SoundManager soundPlayer;
    private transient Resources resources;
    private int maxOffset;
    private boolean recountAmoeba;
    private boolean moveLeftRight;
    private boolean recountSlime;
    private boolean wasMoveDown;
    private int amoebaCount;
    private int slimeCount;
    private int logicCount;
    private boolean vibra;
    private transient Paint scorePaint;
    private boolean rockfordAlive;
    private int logicIterationKillCount;

    /**
     * Runs one logic step over the whole cave. When isTimeMode is set it also advances game time
     * and the magic wall timer. Cells are scanned by rising offset, so a cell moved right or down
     * must be marked processed (bit 0x10) to stop it moving twice in one step. Amoeba growth and
     * slime come after the scan.
     */
    private void advanceFrame(boolean isTimeMode) {
        logicIterationKillCount = 0;
        // once the cave is completed rockford's cell holds object 45
        if (caveCompleted) {
            caveObjects[40 * rockfordY + rockfordX] = 45;
        }
        /*
        every 8 frames add 1 second to game logic time counter
        each second magic wall time is decremented by 1
        */
        if (isTimeMode) {
            logicCount++;
            // Every 8th call. For example, logicCount 8, 16, 24 each add one unit to gameTime, and
            // gameTime is capped at caveTime.
            if ((logicCount & 7) == 0) {
                gameTime++;
                if (gameTime > caveTime) {
                    gameTime = caveTime;
                }
                if (magicWallActive) {
                    // The magic wall runs down only on those same 8-call ticks. The switch-off
                    // sound plays once, on the tick the timer reaches zero.
                    magicWallTime--;
                    if (magicWallTime <= 0) {
                        magicWallActive = false;
                        playSound(16);
                    }
                }
            }
        }
        /* clear flag bit 0x10 (cell already processed) and flag bit 0x100 */
        for (int i = 41; i < maxOffset; i++) {
            // Clearing starts at 41, the second cell of the second row, up to maxOffset.
            caveFlags[i] &= ~0x110;
        }
        vibra = false;
        short curdirty = 0;
        int lastoffset;
        // The scan starts at 32, a block boundary, so offset >> 4 starts at block 2. The first
        // check below always loads curdirty for the block being entered.
        for (int offset = 32; offset < maxOffset; offset++) {
            // handle dirty table, each entry covers 16 cells
            if ((offset & 15) == 0 && (curdirty = dirtyTable[offset >> 4]) == 0) {
                // skip the whole block if none of its cells is dirty
                offset += 15;
                continue;
            }
            // Bit (offset & 15) of the current block decides whether this cell is dirty.
            if ((dirtyBitMasks[offset & 15] & curdirty) == 0) {
                continue;
            }
            // skip cells already processed in this frame
            int furtherElementFlag = caveFlags[offset];
            if ((furtherElementFlag & 0x10) != 0) {
                continue;
            }
            // The processed bit is set only in the local copy here. Each branch decides whether to
            // store it back into caveFlags.
            furtherElementFlag |= 0x10;
            // lowest 4 bits hold the direction
            int furtherElementDirection = furtherElementFlag & 15;
            int furtherElement = caveObjects[offset];
            switch (furtherElement) {
                case 0:
                case 2:
                case 8:
                case 17:
                case 22:
                case 26:
                case 34:
                case 42:
                case 44:
                case 45:
                    clearDirty(offset);
                    break;
                case 1:
                case 18: {
                    // object kicked sideways
                    if ((furtherElementFlag & 0x200) != 0) {
                        // Direction 4 is a kick to the left. Any other direction moves the object
                        // one cell to the right.
                        int furtherNeighborOffset = furtherElementDirection == 4 ? (offset - 1) : (offset + 1);
                        int neighborElement = caveObjects[furtherNeighborOffset];
                        if (neighborElement != 0) {
                            // The kick is over: the kick bit 0x200 and the direction are cleared,
                            // and the processed bit is kept.
                            caveFlags[offset] = (short) (furtherElementFlag & ~0x200 & ~0xf | 0x10);
                            switch (neighborElement) {
                                case 4:
                                    explodeAt(furtherNeighborOffset, 80);
                                    BDTC.statsManager.inc("total.enemies.killed.with.kick");
                                    logicIterationKillCount++;
                                    // continue skips the rest of this cell; the kicked object
                                    // stays where it is.
                                    continue;
                                case 13:
                                case 30:
                                    explodeAt(furtherNeighborOffset, 16);
                                    if (13 == neighborElement) {
                                        BDTC.statsManager.inc("total.enemies.killed.with.kick");
                                        logicIterationKillCount++;
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        moveObject(offset, furtherNeighborOffset);
                        break;
                    }
                    // Offset of the cell directly below.
                    lastoffset = offset + 40;
                    int nextOfElement = caveObjects[lastoffset];
                    short nextOfElementFlag = caveFlags[lastoffset];
                    // not falling yet
                    if ((furtherElementFlag & 0x20) == 0) {
                        if (nextOfElement != 0) {
                            // Objects 1, 18, 2 and 30 that are not falling themselves make a
                            // resting object roll sideways. Rolling needs both the side cell and
                            // the cell below it to be empty, and left is tried first.
                            if ((nextOfElementFlag & 0x20) == 0 && (nextOfElement == 1 || nextOfElement == 18
                                    || nextOfElement == 2 || nextOfElement == 30)) {
                                // roll off to the left or to the right
                                if (caveObjects[offset - 1] == 0 && caveObjects[lastoffset - 1] == 0) {
                                    caveFlags[offset] |= 0x20;
                                    moveObject(offset, offset - 1);
                                    break;
                                }
                                if (caveObjects[offset + 1] == 0 && caveObjects[lastoffset + 1] == 0) {
                                    caveFlags[offset] |= 0x20;
                                    moveObject(offset, offset + 1);
                                    break;
                                }
                                // object is stopped
                                caveFlags[offset] = (short) (furtherElementFlag & ~0xf);
                                clearDirty(offset);
                                break;
                            }
                            // Masking with 0x3c00 keeps only those high bits and drops the
                            // direction and the falling bit 0x20, so the object rests here.
                            caveFlags[offset] = (short) (furtherElementFlag & 0x3c00 | 0x10);
                            clearDirty(offset);
                            break;
                        }
                        // mark as falling
                        furtherElementFlag |= 0x20;
                        caveFlags[offset] = (short) furtherElementFlag;
                    }
                    // falling
                    if ((furtherElementFlag & 0x20) != 0) {
                        // object is free to move down
                        if (nextOfElement == 0) {
                            moveObject(offset, lastoffset);
                            break;
                        }
                        if ((nextOfElementFlag & 0x20) == 0
                                && (nextOfElement == 1 || nextOfElement == 18 || nextOfElement == 2)) {
                            // A falling object landing on a round, resting object loses its
                            // falling state. It may still slide one cell sideways in this step.
                            caveFlags[offset] = (short) (furtherElementFlag & 0x3c00 | 0x10);
                            if (caveObjects[offset - 1] == 0 && caveObjects[lastoffset - 1] == 0) {
                                moveObject(offset, offset - 1);
                            } else if (caveObjects[offset + 1] == 0 && caveObjects[lastoffset + 1] == 0) {
                                moveObject(offset, offset + 1);
                            } else {
                                clearDirty(offset);
                            }
                            // Sound 20 for object 1, sound 19 otherwise.
                            playSoundIfAlive(furtherElement == 1 ? 20 : 19, false);
                            break;
                        }
                        // falling onto the magic wall
                        if (nextOfElement == 26) {
                            // The object passes through only when the cell two rows below the
                            // falling object, under the wall, is empty.
                            int belowWallOffset = lastoffset + 40;
                            int belowWallElement = caveObjects[belowWallOffset];
                            if (!magicWallActive) {
                                // A wall that was never started, or has run out, removes the
                                // object instead of converting it.
                                if (magicWallTime <= 0) {
                                    caveObjects[offset] = 0;
                                    caveFlags[offset] = 16;
                                    markDirtyAround(offset);
                                    playSoundIfAlive(19, false);
                                    break;
                                }
                                magicWallActive = true;
                                if (retroGfx) {
                                    playSound(16, false);
                                } else {
                                    playSoundIfAlive(16, false);
                                }
                            }
                            // Passing through swaps 1 and 18. Other objects keep their code.
                            if (magicWallActive && belowWallElement == 0) {
                                if (1 == furtherElement) {
                                    BDTC.statsManager.inc("total.diamonds.converted");
                                    furtherElement = 18;
                                } else if (18 == furtherElement) {
                                    furtherElement = 1;
                                }
                                setCaveObject(offset, furtherElement);
                                moveObject(offset, belowWallOffset);
                                break;
                            }
                            // Wall active but the cell under it is taken: the object is removed.
                            caveObjects[offset] = 0;
                            caveFlags[offset] = 16;
                            markDirtyAround(offset);
                            playSoundIfAlive(19, false);
                            break;
                        }
                        // object has stopped
                        caveFlags[offset] = (short) (furtherElementFlag & 0x3c00 | 0x10);
                        clearDirty(offset);
                        switch (nextOfElement) {
                            case 4:
                                explodeAt(lastoffset, 80);
                                continue;
                            case 13:
                            case 30:
                                break;
                            case 42:
                                // In this case the object keeps falling (0x30 = processed |
                                // falling) instead of hitting object 42, and stays dirty so it is
                                // checked again next step.
                                if (wasMoveDown && moveLeftRight) {
                                    caveFlags[offset] = (short) (furtherElementFlag & 0x3c00 | 0x30);
                                    markDirty(offset);
                                    continue;
                                }
                                break;
                            default:
                                playSoundIfAlive(furtherElement == 1 ? 20 : 19, false);
                                continue;
                        }
                        // Reached for 13 and 30 below, and for 42 when the condition above does
                        // not hold.
                        explodeAt(lastoffset, 16);
                    }
                    break;
                }
                case 4:
                case 13: {
                    int neighborAbove = caveObjects[offset - 40];
                    int neighborLeft = caveObjects[offset - 1];
                    int neighborRight = caveObjects[offset + 1];
                    int neighborBelow = caveObjects[offset + 40];
                    // Touching object 22 or 42 on any side makes this object explode. Otherwise it
                    // moves.
                    if (neighborAbove != 22 && neighborLeft != 22 && neighborRight != 22 && neighborBelow != 22
                            && neighborAbove != 42 && neighborLeft != 42 && neighborRight != 42
                            && neighborBelow != 42) {
                        // try to turn first
                        int turnedDirection;
                        // Object 13 turns to direction - 1 first, and object 4 to direction + 1.
                        // Both wrap within 1..4.
                        if (13 == furtherElement) {
                            turnedDirection = furtherElementDirection - 1;
                            if (turnedDirection <= 0) {
                                turnedDirection = 4;
                            }
                        } else {
                            turnedDirection = furtherElementDirection + 1;
                            if (turnedDirection > 4) {
                                turnedDirection = 1;
                            }
                        }
                        lastoffset = amoebaDirOffsets[turnedDirection] + offset;
                        if (isEmptyAt(lastoffset)) {
                            // The new direction is stored with the processed bit, and the 0x3c00
                            // bits are kept.
                            caveFlags[offset] = (short) (turnedDirection | 0x10 | caveFlags[offset] & 0x3c00);
                            moveObject(offset, lastoffset);
                            break;
                        }
                        // else keep going in the current direction
                        lastoffset = amoebaDirOffsets[furtherElementDirection] + offset;
                        if (isEmptyAt(lastoffset)) {
                            moveObject(offset, lastoffset);
                            break;
                        }
                        // blocked, turn the other way
                        int blockedDirection;
                        if (13 == furtherElement) {
                            // (d & 3) + 1 maps 1 to 2, 2 to 3, 3 to 4 and 4 to 1.
                            blockedDirection = (furtherElementDirection & 3) + 1; // 1 >> 2 >> 3 >> 4 >> 1
                        } else {
                            blockedDirection = furtherElementDirection - 1;
                            if (blockedDirection <= 0) {
                                blockedDirection = 4;
                            }
                        }
                        // When blocked the object only turns and stays in place this step.
                        caveFlags[offset] = (short) (blockedDirection | 0x10 | caveFlags[offset] & 0x3c00);
                        break;
                    }
                    // Object 13 explodes with state 16 and object 4 with state 80.
                    if (13 == furtherElement) {
                        explodeAt(offset, 16);
                        break;
                    }
                    explodeAt(offset, 80);
                    break;
                }
                case 9:
                case 10:
                case 11:
                    // explosion stages
                    if ((furtherElementFlag & 0x80) == 0) {
                        caveObjects[offset]++;
                        break;
                    }
                    explodeAt(offset, furtherElementFlag & ~0x80 | 0x10);
                    break;
                case 12:
                    // True exactly when bit 0x40 is clear.
                    if (furtherElementFlag == (furtherElementFlag & ~0x40)) {
                        // explosion leaves an empty cell
                        caveObjects[offset] = 0;
                    } else {
                        // explosion leaves object 18
                        setCaveObject(offset, 18);
                    }
                    // 16 marks the cell processed and clears all other flags. The neighbours are
                    // marked dirty so they can react.
                    caveFlags[offset] = 16;
                    markDirtyAround(offset);
                    break;
                case 30: {
                    // kicked sideways
                    if ((furtherElementFlag & 0x200) != 0) {
                        int furtherQuasarHnextOffset;
                        if (4 == furtherElementDirection) {
                            furtherQuasarHnextOffset = offset - 1;
                        } else {
                            furtherQuasarHnextOffset = offset + 1;
                        }
                        // A kicked object 30 explodes on anything in its way.
                        if (caveObjects[furtherQuasarHnextOffset] != 0) {
                            explodeAt(offset, 16);
                            break;
                        }
                        moveObject(offset, furtherQuasarHnextOffset);
                        break;
                    }
                    int furtherQuasarBottomNeighbor = offset + 40;
                    int furtherQuasarBottomElement = caveObjects[furtherQuasarBottomNeighbor];
                    short furtherQuasarBottomElementFlag = caveFlags[furtherQuasarBottomNeighbor];
                    boolean quasarFlyingDown = (furtherElementFlag & 0x20) != 0;
                    if (!quasarFlyingDown) {
                        if (furtherQuasarBottomElement == 0) {
                            caveFlags[offset] = (short) (furtherElementFlag | 0x20);
                            quasarFlyingDown = true;
                        } else if ((furtherQuasarBottomElementFlag & 0x20) == 0 && (
                                furtherQuasarBottomElement == 1 ||
                                        furtherQuasarBottomElement == 18 ||
                                        furtherQuasarBottomElement == 2 ||
                                        furtherQuasarBottomElement == 30)) {
                            if (caveObjects[offset - 1] == 0 &&
                                    caveObjects[furtherQuasarBottomNeighbor - 1] == 0) {
                                caveFlags[offset] |= 0x20;
                                moveObject(offset, offset - 1);
                                break;
                            }
                            if (caveObjects[offset + 1] == 0 &&
                                    caveObjects[furtherQuasarBottomNeighbor + 1] == 0) {
                                caveFlags[offset] |= 0x20;
                                moveObject(offset, offset + 1);
                                break;
                            }
                            clearDirty(offset);
                            break;
                        }
                    }
                    if (quasarFlyingDown) {
                        if (furtherQuasarBottomElement == 0) {
                            moveObject(offset, furtherQuasarBottomNeighbor);
                            break;
                        }
                        // A falling object 30 explodes on whatever it lands on.
                        explodeAt(offset, 16);
                    }
                    break;
                }
                case 31:
                case 32:
                case 33: {
                    int furtherBottomNeighbor = offset + 40;
                    int furtherBottomElement = caveObjects[furtherBottomNeighbor];
                    boolean fallingDown = (furtherElementFlag & 0x20) != 0;
                    if (!fallingDown) {
                        if (furtherBottomElement == 0) {
                            // mark as falling
                            caveFlags[offset] = (short) (furtherElementFlag | 0x20);
                            fallingDown = true;
                        } else {
                            clearDirty(offset);
                        }
                    }
                    if (fallingDown) {
                        if (furtherBottomElement == 0) {
                            moveObject(offset, furtherBottomNeighbor);
                            break;
                        }
                        // A falling 31..33 object stops without exploding. Only the 0x3c00 bits
                        // and the processed bit are kept.
                        caveFlags[offset] = (short) (caveFlags[offset] & 0x3c00 | 0x10);
                        clearDirty(offset);
                    }
                    break;
                }
                case 37:
                    // grows to the left and to the right every second frame
                    if ((logicCount & 1) != 0) {
                        int leftNeighborOffset = offset - 1;
                        int furtherLeftElement = caveObjects[leftNeighborOffset];
                        int rightNeighborOffset = offset + 1;
                        int furtherRightElement = caveObjects[rightNeighborOffset];
                        // Both sides are already 37, so nothing more can grow here and the cell is
                        // no longer scanned.
                        if (37 == furtherLeftElement && furtherLeftElement == furtherRightElement) {
                            clearDirty(offset);
                            break;
                        }
                        if (furtherLeftElement == 0) {
                            setCaveObject(leftNeighborOffset, 37);
                        }
                        if (furtherRightElement == 0) {
                            setCaveObject(rightNeighborOffset, 37);
                            // The new right cell comes later in this scan and is marked processed
                            // so it does not grow again in the same step. The left cell has
                            // already been passed.
                            caveFlags[rightNeighborOffset] |= 0x10;
                        }
                    }
                    break;
                case 39:
                    // grows up and down every second frame
                    if ((logicCount & 1) != 0) {
                        int aboveNeighborOffset = offset - 40;
                        int furtherTopElement = caveObjects[aboveNeighborOffset];
                        int belowNeighborOffset = offset + 40;
                        int furtherBottomElement = caveObjects[belowNeighborOffset];
                        if (39 == furtherTopElement && furtherTopElement == furtherBottomElement) {
                            clearDirty(offset);
                            break;
                        }
                        if (furtherTopElement == 0) {
                            setCaveObject(aboveNeighborOffset, 39);
                        }
                        if (furtherBottomElement == 0) {
                            setCaveObject(belowNeighborOffset, 39);
                            // Same as above: the new cell one row down is marked processed so it
                            // does not grow in this step.
                            caveFlags[belowNeighborOffset] |= 0x10;
                        }
                    }
                    break;
                case 43:
                    // Slime cells keep their area dirty, so they are checked every step.
                    markDirtyAround(offset);
                    break;
                default:
                    break;
            }
        }
        if (amoebaCount != 0) {
            // Set by explodeAt when an amoeba cell is destroyed. The list is rebuilt before it is
            // used.
            if (recountAmoeba) {
                findAmoebas();
                if (amoebaCount == 0) {
                    playSound(15);
                }
            }


            // do we have room for growth?
            boolean amoebaCanGrow = false;
            // At the size limit no free-neighbour search is made, so the amoeba counts as unable
            // to grow.
            if (amoebaCount < maxAmoebas) {
                for (int i = 0; i < amoebaCount; i++) {
                    // The search goes round the list from the last position used, so it does not
                    // always start at the first amoeba.
                    lastAmoebaIndexThatCanGrow++;
                    if (lastAmoebaIndexThatCanGrow >= amoebaCount) {
                        lastAmoebaIndexThatCanGrow = 0;
                    }
                    int amoebaPos = amoebaList[lastAmoebaIndexThatCanGrow];
                    // check all four neighbors
                    for (int d = 1; d <= 4; d++) {
                        int nitem = caveObjects[amoebaDirOffsets[d] + amoebaPos];
                        // can we grow on this tile (object 0 or 8)?
                        if (nitem == 0 || 8 == nitem) {
                            amoebaCanGrow = true;
                            break;
                        }
                    }
                    if (amoebaCanGrow) {
                        break; // no need to scan further
                    }
                }

            }

            if (amoebaCanGrow) {
                // Only the low bits are tested below, so the sign left by Math.abs for
                // Integer.MIN_VALUE has no effect.
                int rnd = Math.abs(random.nextInt());
                /*
                 * grow probability based on current time
                 * if currentTime < slowGrowthTime {
                 *     // slow growth
                 *     chance to grow on this frame = 4 (of 128)
                 * } else {
                 *     // fast growth
                 *     chance to grow on this frame = 6 (of 8)
                 * }
                 */
                boolean growNow =
                        (gameTime < amoebaSlowGrowthTime && (rnd & 0x7F) < 4) ||
                                (gameTime >= amoebaSlowGrowthTime && (rnd & 7) < 6);
                // look for cell that can grow amoeba
                if (growNow) {

                    // Repeats until a growAmoeba call returns true. Each pass first moves on to
                    // the next list index.
                    for (; ; ) {
                        lastAmoebaIndexThatCanGrow++;
                        if (lastAmoebaIndexThatCanGrow >= amoebaCount) {
                            lastAmoebaIndexThatCanGrow = 0;
                        }

                        if (growAmoeba()) {
                            // did successfully grow
                            break;
                        } else {
                            if (growAmoeba()) {
                                break;
                            } else {
                                if (growAmoeba()) {
                                    // did successfully grow
                                    break;
                                } else {
                                    if (growAmoeba()) {
                                        // did successfully grow
                                        break;
                                    }
                                }
                            }
                        }
                        // keep searching for an amoeba that can grow
                    }
                }

                if (!caveCompleted) {
                    playSound(15, false);
                }
            } else {
                // amoeba could not find a place to grow
                amoebaGrowCheckCount++;
                // Only after the check has failed more than twice is the amoeba converted.
                if (amoebaGrowCheckCount > 2) {
                    // replace all amoeba cells:
                    // object 1 if the amoeba reached its maximum size, object 18 if it was enclosed
                    int fill = amoebaCount >= maxAmoebas ? 1 : 18;
                    for (int i = 0; i < amoebaCount; i++) {
                        setCaveObject(amoebaList[i], fill);
                    }
                    amoebaCount = 0;
                    playSound(15);
                    if (!retroGfx) {
                        // Effect 25 when the amoeba was enclosed, 26 when it reached its size
                        // limit.
                        soundPlayer.requestSfx(18 == fill ? 25 : 26);
                    }
                    // count the enclosed (suffocated) amoeba
                    if (18 == fill) {
                        BDTC.statsManager.inc("total.amoebas.suffocated");
                    }
                }
            }
        }

        /**
         * slime
         */
        if (recountSlime) {
            rebuildSlimeList();
        }
        if (slimeCount != 0) {
            /**
             * objects 1 and 18 resting on a slime cell may pass through it into an empty cell below,
             * with a probability set by slimePermeability
             */
            for (int i = 0; i < slimeCount; i++) {
                // current slime cell
                int offs = slimeList[i];
                stepRandomSeed();
                // slimePermeability is used as a bit mask. With 0 the test always passes; with
                // more bits set, passing is less likely.
                if ((random_seed_1 & slimePermeability) == 0) {
                    int offs2 = offs + 40;
                    int offs3 = offs2 + 40;
                    // the cell below must be empty and nothing may be falling into it
                    if (
                            caveObjects[offs2] == 0 &&
                                    (
                                            offs3 >= maxOffset ||
                                                    ((caveFlags[offs3] & 0x20) != 0x20))) {
                        // offs now points at the cell above the slime.
                        offs -= 40;
                        // move the object above the slime cell to the cell below it
                        if (((caveFlags[offs] & 0x20) != 0x20)) {
                            int obi = caveObjects[offs];
                            if (obi == 1 || obi == 18) {
                                caveObjects[offs] = 0;
                                caveFlags[offs] = 16;
                                markDirtyAround(offs);
                                caveObjects[offs2] = (byte) obi;
                                // 32 is the falling bit 0x20, so the moved object carries on
                                // falling from below the slime.
                                caveFlags[offs2] = 32;
                                markDirtyAround(offs2);
                            }
                        }
                    }
                }
            }

        }

        /**
         * update max killed at 1 time stat
         */
        StatsManager statsManager = BDTC.statsManager;
        // Keeps the highest number of enemies killed in a single logic step.
        if (logicIterationKillCount > statsManager.get("max.enemies.killed.at.once")) {
            statsManager.set("max.enemies.killed.at.once", logicIterationKillCount);
        }
    }

    /**
     * Remembers the current animation as the previous one and restarts at frame 0. A null
     * animation sets the index to -1. The idle delay of 5000 ms is armed only when no animation
     * was set before, and not in retro mode.
     */
    private void setRockfordAnimation(int[] animation) {
        if (rockfordAnimation == null) {
            if (!retroGfx) {
                nextIdleAnimationTimestamp = SystemClock.elapsedRealtime() + 5000L;
            }
        } else {
            lastRockfordAnimation = rockfordAnimation;
        }
        rockfordAnimation = animation;
        animationIndex = animation == null ? -1 : 0;
    }

    private int getScreenOrientation() {
        return graphics.getScreenSize().getOrientation();
    }

    /**
     * Turns the 3x3 block around offset into an explosion with state explostate. The row above is
     * always converted. The centre and the row below are handled only when offset is below
     * maxOffset, and the row below only when its first cell is inside the cave.
     */
    private void explodeAt(int offset, int explostate) {
        vibra = true;
        playSoundIfAlive(17, false);
        // row above
        int cell = offset - 40 - 1;
        convertToExplosion(cell, explostate);
        cell++;
        convertToExplosion(cell, explostate);
        convertToExplosion(cell + 1, explostate);
        if (offset < maxOffset) {
            convertToExplosion(offset - 1, explostate);
            byte obi = caveObjects[offset];
            // objects 17 and 34 are not replaced by the explosion
            if (17 != obi && 34 != obi) {
                StatsManager statsManager = BDTC.statsManager;
                if (22 == obi) {
                    // The amoeba or slime lists are rebuilt in the next advanceFrame instead of
                    // here.
                    recountAmoeba = true;
                } else if (43 == obi) {
                    recountSlime = true;
                } else if (30 == obi) {
                    statsManager.inc("total.bombs.exploded");
                    statsManager.inc("cave.bombs.exploded");
                } else if (4 == obi) {
                    statsManager.inc("total.enemies.killed");
                    statsManager.inc("cave.enemies.killed");
                    logicIterationKillCount++;
                } else if (13 == obi) {
                    statsManager.inc("total.enemies.killed");
                    statsManager.inc("cave.enemies.killed");
                    logicIterationKillCount++;
                } else if (42 == obi) {
                    statsManager.reset("total.caves.since.life.lost");
                }
                // Object 9 is the first explosion stage. The cell is marked dirty so the stages
                // advance.
                caveObjects[offset] = 9;
                caveFlags[offset] = (short) explostate;
                markDirty(offset);
            }
            convertToExplosion(offset + 1, explostate);
            // row below
            cell = offset + 40 - 1;
            if (cell < maxOffset) {
                convertToExplosion(cell, explostate);
                cell++;
                convertToExplosion(cell, explostate);
                convertToExplosion(cell + 1, explostate);
            }

        }
    }

    /**
     * Sounds are looped only while rockford is alive, unless force is set.
     */
    private void playSound(int sound, boolean force) {
        if (rockfordAlive || force) {
            soundPlayer.loopSfx(sound);
        }
    }

    private void drawFlyingScores(Canvas g) {
        // Clipping is reset to the whole canvas so scores can fly outside the game area.
        g.clipRect(0, 0, g.getWidth(), g.getHeight(), Region.Op.REPLACE);
        Point sc = graphics.getScreenSize().getScoreLocation();
        if (scorePaint == null) {
            scorePaint = new Paint(graphics.getSubtitlePaint());
        }
        scorePaint.setTextSize((float) (getZoomFactor() * graphics.getSubtitlePaint().getTextSize()));
        // Up to 16 scores fly at once. A null value marks a free slot.
        for (int i = 0; i < 16; i++) {
            if (flyingScoreValue[i] != null) {
                String val = flyingScoreValue[i];
                double sx = flyingScoreX[i];
                double sy = flyingScoreY[i];
                // move
                sx += flyingScoreStepX[i];
                sy += flyingScoreStepY[i];
                // check if reached destination
                if (sy <= sc.y) {
                    // just add to score
                    score += Integer.parseInt(val);
                    updateScore();
                    flyingScoreValue[i] = null;
                } else {
                    flyingScoreX[i] = sx;
                    flyingScoreY[i] = sy;
                    // change size
                    flyingScoreSize[i] += flyingScoreSizeStep[i];
                    scorePaint.setTextSize((float) flyingScoreSize[i]);
                    g.drawText(val, (int) sx, (int) sy, scorePaint);
                }
            }
        }
    }
}
