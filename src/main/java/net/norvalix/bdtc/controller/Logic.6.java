package net.norvalix.bdtc.controller;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.text.TextPaint;
import java.io.Serializable;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.graphics.TileLayout;
import net.norvalix.bdtc.hints.HintPage;
import net.norvalix.bdtc.model.ControlType;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.model.Options;

public final class Logic implements Serializable {

    private static final byte[] bounceSequence;
    private static final int[] delayTable;
    private static final int[] coordTable;
    private static final int[] explosionSteps;
    private static final int[] diamondFrameTable;
    private static final int[] dirtTileTable;
    private static final int[] bombSteps;
    private static final int[] bonusFrames;

    // flags
    private boolean gameOver;
    private boolean caveCompleted;
    private boolean gameCompleted;
    private boolean retroGfx;
    private boolean secretCavePlayed;
    // global cave counters
    private int caveNum;
    private int score;
    private int numLives;
    // other state variables
    private int frameCount;
    private int logicFrameCount;
    private int selfDestructCountDown;
    private int diamondsRequired;
    private int haveDiamonds;
    private transient int[] caveAttributes;
    private int numFramesSinceDiamondCollected;
    // rockford x and y
    private int rockfordX;
    private int rockfordY;
    private int rockfordDir;
    // inventory
    private int inventoryIndex;
    private final int[] inventory = new int[6];
    private final boolean[] inventoryChanged = new boolean[6];
    // control keys
    private boolean keyLeft;
    private boolean keyRight;
    private boolean keyUp;
    private boolean keyDown;
    private boolean playerPressedPushGrab;
    // huge hearts
    private boolean hugeHeartActive;
    private double hugeHeartX;
    private double hugeHeartY;
    private double hugeHeartSize;
    private double hugeHeartStepX;
    private double hugeHeartStepY;
    private double hugeHeartStepSize;
    private double hugeHeartTargetSize;
    // flags for heart icon blinking
    private int heartBlinkingCount;
    // scaled fields
    private int cameraX;
    private int cameraY;
    private int scaledTileWidth;
    private int scaledTileHeight;
    private SubState subState;
    private transient Resources resources;
    private transient BitmapCache graphics;
    private transient Paint inventoryPaint;
    private transient Paint amoebaPaint;
    private transient Paint inventoryPaint2;
    private transient Paint clearedTitlePaint;
    private transient Paint bgPaint;
    private transient Paint amberLinePaint;
    private transient Paint grayLinePaint;
    private transient Paint selectedItemPaint;
    private transient Paint haloPaint;
    private transient CavePackSource cavePack;
    private transient Rect keyUpRect = new Rect();
    private transient Rect keyDownRect = new Rect();
    private transient Rect keyLeftRect = new Rect();
    private transient Rect keyRightRect = new Rect();
    private transient Rect dpadRect = new Rect();
    private GameMode gameMode;
    private boolean exploreCaveMode;
    private double inventoryRotationTime;
    private int selectedInventoryItemStartX;
    private int selectedInventoryItemStartY;
    private int selectedInventoryItemTargetX;
    private int selectedInventoryItemTargetY;
    private long exploreModeLastScrollTimestamp;
    private long caveAnnouncementStartTime;
    private long caveAnnouncementEndTime;
    private String caveAnnouncementText;
    private HintPage triggerPage;

    /**
     * Draws one frame of the overlay on top of the cave: HUD, inventory wheel or selected item,
     * virtual controls, status messages, cave title, huge heart, the classic after-cave summary
     * and any trigger hint page. It also changes state: it can set gameOver, moves the huge heart
     * one step per call and turns it off, and creates cached Paint objects lazily.
     */
    private void drawScene(Canvas canvas) {

        TileLayout screenDesign = graphics.getScreenSize();

        int h = getScreenHeight();

        // clear drawing area, just in case
        canvas.clipRect(0, 0, canvas.getWidth(),
                canvas.getHeight(), Region.Op.REPLACE);

        // get current time
        final int time = getRemainingTime();

        // check for game over state
        if (!gameOver && !caveCompleted) {
            // Game over is decided here, while drawing, and only when time, lives and the current
            // cave's attribute are all zero. caveNum is 1-based: cave 1 reads caveAttributes[0].
            // caveAttributes is transient, so it must be restored after deserialization before
            // this runs.
            if (time == 0 && numLives == 0 && caveAttributes[caveNum - 1] == 0) {
                gameOver = true;
            }
        }


        // draw score, time and lives
        final boolean showHud = !exploreCaveMode && !(GameMode.CLASSIC.equals(gameMode)
                && SubState.AFTERCAVE.equals(subState));

        if (showHud) {
            canvas.drawBitmap(graphics.getHudBackground(), null,
                    screenDesign.getTopBannerRect(), null);

            final int blink = heartBlinkingCount;

            Point pointPos;

            // score preparation
            pointPos = screenDesign.getScorePointPos();
            // score drawing
            canvas.drawText(String.valueOf(score), pointPos.x,
                    pointPos.y, graphics.getInfoPaint());

            // lives preparation
            pointPos = screenDesign.getFirstPointPos();
            // lives drawing
            if ((blink & 4) == 0 || gameCompleted) {
                canvas.drawBitmap(graphics.getHudHeart(), null,
                        screenDesign.getFirstIconRect(), null);
                canvas.drawText(String.valueOf(numLives), pointPos.x,
                        pointPos.y, graphics.getInfoPaint());
            }

            // time preparation
            pointPos = screenDesign.getThirdPointPos();
            // time drawing
            if (caveCompleted || time >= 10 || (frameCount & 8) == 0) {
                canvas.drawBitmap(GameMode.CLASSIC.equals(gameMode)
                        ? graphics.getHudClock()
                        : graphics.getHudClockDisabled(), null,
                        screenDesign.getThirdIconRect(), null);
                Paint p;
                if (caveCompleted) {
                    p = graphics.getInfoPaint();
                } else if (time > 10) {
                    p = graphics.getInfoPaint();
                } else {
                    p = graphics.getDimPaint();
                }

                // Only classic mode counts time. The other modes show an infinity sign next to a
                // disabled clock.
                final String timeStr = GameMode.CLASSIC.equals(gameMode)
                        ? String.valueOf(time)
                        : "\u221e";

                canvas.drawText(timeStr, pointPos.x, pointPos.y, p);
            }

            // diamonds preparation
            pointPos = screenDesign.getSecondPointPos();
            // diamonds drawing
            canvas.drawBitmap(graphics.getHudDiamond(), null,
                    numFramesSinceDiamondCollected < 2
                    ? screenDesign.getSecondIconShadowRect()
                    : screenDesign.getSecondIconRect(), null);
            // Collecting more diamonds than required would make this negative, so it is clamped to
            // 0 for display. For example, 12 required and 15 held shows 0.
            int missing = diamondsRequired - haveDiamonds;
            if (missing < 0) {
                missing = 0;
            }
            canvas.drawText(String.valueOf(missing), pointPos.x,
                    pointPos.y, graphics.getInfoPaint());

        }

        if (exploreCaveMode) {
            canvas.drawBitmap(graphics.getPlayButton(),
                    null, screenDesign.getWheelRect(), null);
            if (Options.getInstance().isZoomEnabled()) {
                canvas.drawBitmap(graphics.getZoomPlus(),
                        null, screenDesign.getLampRect(), null);
                canvas.drawBitmap(graphics.getZoomMinus(),
                        null, screenDesign.getCounterRect(), null);
            }

            // draw message
            if (Options.getInstance().getHintsType() != 0) {
                if ((frameCount & 8) == 0) {
                    drawCenteredText(canvas, resources.getString(R.string.ExploreCaveModeLine1),
                            resources.getString(R.string.ExploreCaveModeLine2), h / 6);
                }
            }
        } else {
            // A selected item blinks a placeholder in the wheel slot. Only with no selection
            // (index below 0) and gameplay running does the pause button show with icons for the
            // items the player holds.
            if (inventoryIndex >= 0) {
                if ((frameCount & 8) != 0) {
                    canvas.drawBitmap(graphics.getItemPlaceholder(),
                            null, screenDesign.getWheelRect(), null);
                }
            } else if (isGameplayRunning()) {
                canvas.drawBitmap(graphics.getPauseButton(),
                        null, screenDesign.getWheelRect(), null);
                if (inventory[1] > 0) {
                    canvas.drawBitmap(graphics.getIconBomb(),
                            null, screenDesign.getHubRectA(), null);
                }
                if (inventory[3] > 0) {
                    canvas.drawBitmap(graphics.getIconHammer(),
                            null, screenDesign.getHubRectB(), null);
                }
                if (inventory[4] > 0) {
                    canvas.drawBitmap(graphics.getIconRotation(),
                            null, screenDesign.getHubRectC(), null);
                }
            }
        }

        // A non-idle inventory means the wheel is opening, closing or rotating.
        // inventoryRotationTime is used as an animation fraction from 0 to 1 for alpha, text size
        // and the counter offset.
        if (!isInventoryIdle()) {
            // inventory wheel
            if (inventoryPaint == null) {
                inventoryPaint = new Paint();
            }

            // color
            inventoryPaint.setColor(graphics.getInfoPaint().getColor());

            // alpha
            if (SystemClock.elapsedRealtime() < exploreModeLastScrollTimestamp + 1000) {
                inventoryPaint.setAlpha(0x40);
            } else {
                // The fraction maps straight to alpha: 0.5 gives 127.
                inventoryPaint.setAlpha((int) (inventoryRotationTime * 255));
            }

            // size
            inventoryPaint.setTextSize((float) (graphics.getInfoPaint().getTextSize()
                    * inventoryRotationTime));
            inventoryPaint.setTextAlign(Paint.Align.CENTER);

            // This is a copy, so scaling it does not change the layout's own center point.
            Point iconCounterCenter = new Point(screenDesign.getCenterPoint());
            iconCounterCenter.x *= inventoryRotationTime;
            iconCounterCenter.y *= inventoryRotationTime;

            Rect targetRect;

            // r runs opposite to the rotation time, so the selected item slides from its start
            // position toward its target as the wheel closes. At time 0, r would already be 1, so
            // this branch only states that case explicitly.
            double r = 1.0 - inventoryRotationTime;

            if (0.0 == inventoryRotationTime) {
                r = 1.0;
            }

            // 1 - bomb
            if (!inventoryChanged[1] || (frameCount & 8) == 0) {
                Bitmap itemBitmap;

                if (1 == inventoryIndex) {
                    itemBitmap = graphics.getInventoryBombSelected();
                } else {
                    if (inventory[1] > 0) {
                        itemBitmap = graphics.getInventoryBomb();
                    } else {
                        itemBitmap = graphics.getInventoryBombDisabled();
                    }
                }

                // The slot angles are fixed per item: kick 0, push 60, rotation 120, hammer 180,
                // bomb 240, self destruct 300.
                targetRect = screenDesign.rectAt240(inventoryRotationTime);

                // The selected item ignores its slot and is placed by interpolation, at the
                // bitmap's natural size. For example, a start x of 100, a target x of 300 and r of
                // 0.25 give left = 150.
                if (1 == inventoryIndex) {
                    targetRect.left = selectedInventoryItemStartX
                            + (int) ((selectedInventoryItemTargetX - selectedInventoryItemStartX) * r);
                    targetRect.top = selectedInventoryItemStartY
                            + (int) ((selectedInventoryItemTargetY - selectedInventoryItemStartY) * r);
                    targetRect.right = targetRect.left + itemBitmap.getWidth();
                    targetRect.bottom = targetRect.top + itemBitmap.getHeight();
                }

                canvas.drawBitmap(itemBitmap, null, targetRect, inventoryPaint);

                canvas.drawText(String.valueOf(inventory[1]),
                        targetRect.left + iconCounterCenter.x,
                        targetRect.top + iconCounterCenter.y, inventoryPaint);
            }

            // 3 - hammer
            if (!inventoryChanged[3] || (frameCount & 8) == 0) {
                Bitmap itemBitmap;

                if (3 == inventoryIndex) {
                    itemBitmap = graphics.getInventoryHammerSelected();
                } else {
                    if (inventory[3] > 0) {
                        itemBitmap = graphics.getInventoryHammer();
                    } else {
                        itemBitmap = graphics.getInventoryHammerDisabled();
                    }
                }

                targetRect = screenDesign.rectAt180(inventoryRotationTime);

                if (3 == inventoryIndex) {
                    targetRect.left = selectedInventoryItemStartX
                            + (int) ((selectedInventoryItemTargetX - selectedInventoryItemStartX) * r);
                    targetRect.top = selectedInventoryItemStartY
                            + (int) ((selectedInventoryItemTargetY - selectedInventoryItemStartY) * r);
                    targetRect.right = targetRect.left + itemBitmap.getWidth();
                    targetRect.bottom = targetRect.top + itemBitmap.getHeight();
                }

                canvas.drawBitmap(itemBitmap, null, targetRect, inventoryPaint);

                canvas.drawText(String.valueOf(inventory[3]),
                        targetRect.left + iconCounterCenter.x,
                        targetRect.top + iconCounterCenter.y, inventoryPaint);
            }

            // 4 - rotation
            if (!inventoryChanged[4] || (frameCount & 8) == 0) {
                Bitmap itemBitmap;

                if (4 == inventoryIndex) {
                    itemBitmap = graphics.getInventoryRotationSelected();
                } else {
                    if (inventory[4] > 0) {
                        itemBitmap = graphics.getInventoryRotation();
                    } else {
                        itemBitmap = graphics.getInventoryRotationDisabled();
                    }
                }

                targetRect = screenDesign.rectAt120(inventoryRotationTime);

                if (4 == inventoryIndex) {
                    targetRect.left = selectedInventoryItemStartX
                            + (int) ((selectedInventoryItemTargetX - selectedInventoryItemStartX) * r);
                    targetRect.top = selectedInventoryItemStartY
                            + (int) ((selectedInventoryItemTargetY - selectedInventoryItemStartY) * r);
                    targetRect.right = targetRect.left + itemBitmap.getWidth();
                    targetRect.bottom = targetRect.top + itemBitmap.getHeight();
                }

                canvas.drawBitmap(itemBitmap, null, targetRect, inventoryPaint);

                canvas.drawText(String.valueOf(inventory[4]),
                        targetRect.left + iconCounterCenter.x,
                        targetRect.top + iconCounterCenter.y, inventoryPaint);
            }

            // 2 - push grab no counter
            Bitmap itemBitmap;

            if (2 == inventoryIndex) {
                itemBitmap = graphics.getInventoryPushSelected();
            } else {
                itemBitmap = graphics.getInventoryPush();
            }

            targetRect = screenDesign.rectAt60(inventoryRotationTime);

            if (2 == inventoryIndex) {
                targetRect.left = selectedInventoryItemStartX
                        + (int) ((selectedInventoryItemTargetX - selectedInventoryItemStartX) * r);
                targetRect.top = selectedInventoryItemStartY
                        + (int) ((selectedInventoryItemTargetY - selectedInventoryItemStartY) * r);
                targetRect.right = targetRect.left + itemBitmap.getWidth();
                targetRect.bottom = targetRect.top + itemBitmap.getHeight();
            }

            canvas.drawBitmap(itemBitmap, null, targetRect, inventoryPaint);

            // 0 - kick
            if (inventoryIndex == 0) {
                itemBitmap = graphics.getInventoryKickSelected();
            } else {
                if (inventory[0] > 0) {
                    itemBitmap = graphics.getInventoryKick();
                } else {
                    itemBitmap = graphics.getInventoryKickDisabled();
                }
            }

            targetRect = screenDesign.rectAt0(inventoryRotationTime);

            if (inventoryIndex == 0) {
                targetRect.left = selectedInventoryItemStartX
                        + (int) ((selectedInventoryItemTargetX - selectedInventoryItemStartX) * r);
                targetRect.top = selectedInventoryItemStartY
                        + (int) ((selectedInventoryItemTargetY - selectedInventoryItemStartY) * r);
                targetRect.right = targetRect.left + itemBitmap.getWidth();
                targetRect.bottom = targetRect.top + itemBitmap.getHeight();
            }

            canvas.drawBitmap(itemBitmap, null, targetRect, inventoryPaint);

            // 5 - self destruct
            if (5 == inventoryIndex) {
                itemBitmap = graphics.getInventorySelfDestructSelected();
            } else {
                itemBitmap = graphics.getInventorySelfDestruct();
            }

            targetRect = screenDesign.rectAt300(inventoryRotationTime);

            if (5 == inventoryIndex) {
                targetRect.left = selectedInventoryItemStartX
                        + (int) ((selectedInventoryItemTargetX - selectedInventoryItemStartX) * r);
                targetRect.top = selectedInventoryItemStartY
                        + (int) ((selectedInventoryItemTargetY - selectedInventoryItemStartY) * r);
                targetRect.right = targetRect.left + itemBitmap.getWidth();
                targetRect.bottom = targetRect.top + itemBitmap.getHeight();
            }

            canvas.drawBitmap(itemBitmap, null, targetRect, inventoryPaint);
        } else if (showHud && inventoryIndex >= 0) {
            Bitmap itemBitmap = null;
            String itemText = null;
            boolean leftArrow = false;
            boolean rightArrow = false;
            boolean topArrow = false;
            boolean bottomArrow = false;

            switch (inventoryIndex) {
                case 0: // kick
                    itemBitmap = graphics.getInventoryKickSelected();
                    leftArrow = true;
                    rightArrow = true;
                    break;
                case 1: // bomb
                    itemBitmap = graphics.getInventoryBombSelected();
                    itemText = String.valueOf(inventory[1]);
                    leftArrow = true;
                    rightArrow = true;
                    topArrow = true;
                    bottomArrow = true;
                    break;
                case 2: // push grab
                    // Push/grab shows its icon only after the player has pressed it. Its arrows
                    // show either way, but they are drawn only if a bitmap is set.
                    if (playerPressedPushGrab) {
                        itemBitmap = graphics.getInventoryPushSelected();
                    }
                    leftArrow = true;
                    rightArrow = true;
                    topArrow = true;
                    bottomArrow = true;
                    break;
                case 3: // hammer
                    itemBitmap = graphics.getInventoryHammerSelected();
                    itemText = String.valueOf(inventory[3]);
                    leftArrow = true;
                    rightArrow = true;
                    topArrow = true;
                    bottomArrow = true;
                    break;
                case 4: // rotation
                    itemBitmap = graphics.getInventoryRotationSelected();
                    itemText = String.valueOf(inventory[4]);
                    leftArrow = true;
                    rightArrow = true;
                    break;
                case 5: // self destruct
                    // Self destruct has no arrows. Its icon and countdown blink on bit 3 of
                    // frameCount, and in the hidden phase nothing in this block is drawn.
                    if ((frameCount & 8) != 0) {
                        itemBitmap = graphics.getInventorySelfDestructSelected();
                        itemText = String.valueOf(selfDestructCountDown);
                    }
                    break;
            }

            if (itemBitmap != null) {
                final Rect dstRect = screenDesign.getCenterRect();
                canvas.drawBitmap(itemBitmap, null, dstRect, null);
                if (itemText != null) {
                    Point center = screenDesign.getCenterPoint();
                    if (selectedItemPaint == null) {
                        selectedItemPaint = new Paint(graphics.getInfoPaint());
                        selectedItemPaint.setTextAlign(Paint.Align.CENTER);
                    }
                    canvas.drawText(itemText, dstRect.left + center.x,
                            dstRect.top + center.y, selectedItemPaint);
                }
                // The save and restore confine the zoom scale to the arrows, which are placed in
                // cave coordinates around Rockford. The cancel arrow after restore is placed in
                // screen coordinates next to the center rect.
                canvas.save();
                if (Options.getInstance().isZoomEnabled()) {
                    float scale = (float) getZoomFactor();
                    canvas.scale(scale, scale);
                }
                // animated arrows
                final int offs = Math.min(screenDesign.getWidth() / 8, screenDesign.getHeight() / 8);
                final int wobble = (int) (8 * Math.cos(
                        2.0 * Math.PI * ((logicFrameCount & 15) / 16.0)));
                final int animOffs = wobble + offs;
                // This is the center of Rockford's tile on screen: tile position times tile size,
                // minus the camera, plus half a tile.
                final int arrowOffsX = rockfordX * scaledTileWidth - cameraX
                        + scaledTileWidth / 2;
                final int arrowOffsY = rockfordY * scaledTileHeight - cameraY
                        + scaledTileHeight / 2;
                if (haloPaint == null) {
                    haloPaint = new Paint();
                    haloPaint.setAlpha(128);
                }
                if (leftArrow) {
                    Bitmap arrow = graphics.getArrowLeft();
                    canvas.drawBitmap(arrow,
                            -arrow.getWidth() / 2 + arrowOffsX - animOffs,
                            -arrow.getHeight() / 2 + arrowOffsY, haloPaint);
                }
                if (rightArrow) {
                    Bitmap arrow = graphics.getArrowRight();
                    canvas.drawBitmap(arrow,
                            -arrow.getWidth() / 2 + arrowOffsX + animOffs,
                            -arrow.getHeight() / 2 + arrowOffsY, haloPaint);
                }
                if (topArrow) {
                    Bitmap arrow = graphics.getArrowUp();
                    canvas.drawBitmap(arrow,
                            -arrow.getWidth() / 2 + arrowOffsX,
                            -arrow.getHeight() / 2 + arrowOffsY - animOffs, haloPaint);
                }
                if (bottomArrow) {
                    Bitmap arrow = graphics.getArrowDown();
                    canvas.drawBitmap(arrow,
                            -arrow.getWidth() / 2 + arrowOffsX,
                            -arrow.getHeight() / 2 + arrowOffsY + animOffs, haloPaint);
                }
                canvas.restore();
                // cancel action arrow
                Bitmap arrow = graphics.getArrow360();
                // The source is the square from y = width to 2·width, which is the second frame of
                // a vertically stacked strip.
                Rect src = new Rect(0, arrow.getWidth(), arrow.getWidth(),
                        arrow.getWidth() * 2);
                Rect dst = new Rect();
                dst.left = dstRect.left - arrow.getWidth() - wobble;
                dst.top = dstRect.bottom + wobble;
                dst.right = dst.left + arrow.getWidth();
                dst.bottom = dst.top + arrow.getWidth();
                canvas.drawBitmap(arrow, src, dst, null);
                // hint text
                if (Options.getInstance().getHintsType() != 0) {
                    // The cancel hint shows only while rockfordDir is 0.
                    if (rockfordDir == 0) {
                        drawCenteredText(canvas, resources.getString(R.string.TapToCancel),
                                null, canvas.getHeight() / 3);
                    }
                }
            }
        }

        // virtual keys
        if (canControlRockford() || hasTriggerPage()) {
            ControlType controlType = Options.getInstance().getControlType();
            if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)
                    || ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
                // While a trigger page is open, the keys are drawn but never as pressed.
                boolean gate = !hasTriggerPage();
                canvas.drawBitmap(graphics.getVirtualKeyUp(gate && keyUp), null,
                        keyUpRect, null);
                canvas.drawBitmap(graphics.getVirtualKeyDown(gate && keyDown), null,
                        keyDownRect, null);
                canvas.drawBitmap(graphics.getVirtualKeyLeft(gate && keyLeft), null,
                        keyLeftRect, null);
                canvas.drawBitmap(graphics.getVirtualKeyRight(gate && keyRight), null,
                        keyRightRect, null);
            } else if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)
                    || ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
                Bitmap dpad = graphics.getVirtualDpad();
                if (!hasTriggerPage()) {
                    // Only one direction shows on the dpad, with up taking priority over down,
                    // then left, then right.
                    if (keyUp) {
                        dpad = graphics.getVirtualDpadNorth();
                    } else if (keyDown) {
                        dpad = graphics.getVirtualDpadSouth();
                    } else if (keyLeft) {
                        dpad = graphics.getVirtualDpadWest();
                    } else if (keyRight) {
                        dpad = graphics.getVirtualDpadEast();
                    }
                }
                canvas.drawBitmap(dpad, null, dpadRect, null);
            }
        }

        if (gameOver) {
            drawCenteredText(canvas, resources.getString(R.string.GameOver),
                    null, h / 3);
        } else if (!caveCompleted && time <= 0) {
            drawCenteredText(canvas, resources.getString(R.string.OutOfTime),
                    null, h / 3);
        } else if (caveCompleted) {
            // The bonus message needs a cave after this one, no secret cave played yet, and a
            // score of at least the pack limit. Otherwise null text is passed.
            drawCenteredText(canvas,
                    caveNum < cavePack.getCount() && !secretCavePlayed
                    && score >= cavePack.getLimit()
                    ? resources.getString(R.string.BonusCaveUnlocked)
                    : null,
                    null, h / 3);
        }

        final long now = SystemClock.elapsedRealtime();

        // show current cave title
        if (now >= caveAnnouncementStartTime && now <= caveAnnouncementEndTime) {
            double percent = (now - caveAnnouncementStartTime) / 1000.0;
            if (percent < 1.0) {
                percent = percent / 1.0;
            } else if (percent > 4.0) {
                percent = 1.0 - (percent - 4.0) / 1.0;
            } else {
                percent = 1.0;
            }
            // The shared title paint is copied so that the alpha and the removed shadow do not
            // leak into other text.
            final TextPaint paint = new TextPaint(graphics.getTitlePaint());
            int alpha = (int) (percent * 255.0);
            paint.setAlpha(alpha);
            paint.setShadowLayer(0, 0, 0, 0); // remove shadow
            // The clip is reset again because the canvas clip may have changed since the top of
            // the method.
            canvas.clipRect(0, 0, canvas.getWidth(),
                    canvas.getHeight(), Region.Op.REPLACE);
            canvas.drawText(caveAnnouncementText, canvas.getWidth() / 2,
                    canvas.getHeight() / 4, paint);
        }

        drawCollectedItems(canvas);
        drawFlyingScores(canvas);

        // The huge heart only animates with modern graphics. It moves by fixed steps each frame,
        // so its speed is tied to the draw rate. It stops once its size shrinks to the target size
        // or below, which assumes a negative size step.
        if (!retroGfx) {
            if (hugeHeartActive) {
                hugeHeartX += hugeHeartStepX;
                hugeHeartY += hugeHeartStepY;
                hugeHeartSize += hugeHeartStepSize;

                if (hugeHeartSize <= hugeHeartTargetSize) {
                    hugeHeartActive = false;
                } else {
                    Bitmap hugeHeart = graphics.getHugeHeart();
                    int w2 = (int) (hugeHeartSize * hugeHeart.getWidth());
                    int h2 = (int) (hugeHeartSize * hugeHeart.getHeight());
                    Rect srcRect = new Rect();
                    // The heart rect is centered on (hugeHeartX, hugeHeartY), scaled from the
                    // bitmap's size. Despite its name, this rect is the destination.
                    srcRect.left = (int) (hugeHeartX - w2 / 2);
                    srcRect.right = srcRect.left + w2;
                    srcRect.top = (int) (hugeHeartY - h2 / 2);
                    srcRect.bottom = srcRect.top + h2;
                    canvas.drawBitmap(hugeHeart, null, srcRect, null);
                }
            }
        }

        // This is the classic after-cave summary panel, centered on the screen and inset by an
        // eighth of its height on each side.
        if (SubState.AFTERCAVE.equals(subState) && GameMode.CLASSIC.equals(gameMode)) {
            Bitmap clared = graphics.getAftercave();
            Rect dstRect = new Rect();
            dstRect.left = (screenDesign.getWidth() - clared.getWidth()) / 2;
            dstRect.right = dstRect.left + clared.getWidth();
            dstRect.top = (screenDesign.getHeight() - clared.getHeight()) / 2;
            dstRect.bottom = dstRect.top + clared.getHeight();
            canvas.drawBitmap(clared, null, dstRect, null);
            final int gapX = (dstRect.bottom - dstRect.top) / 8;
            dstRect.left += gapX;
            dstRect.right -= gapX;
            dstRect.top += gapX;
            dstRect.bottom -= gapX;

            if (clearedTitlePaint == null) {
                clearedTitlePaint = new Paint(graphics.getMonoPaint());
            }
            if (amoebaPaint == null) {
                amoebaPaint = new Paint(graphics.getLabelPaint());
                amoebaPaint.setTextAlign(Paint.Align.LEFT);
            }
            if (inventoryPaint2 == null) {
                inventoryPaint2 = new Paint(amoebaPaint);
                inventoryPaint2.setTextAlign(Paint.Align.RIGHT);
            }
            if (bgPaint == null) {
                bgPaint = new Paint();
                bgPaint.setColor(0xFFCC3300);
            }
            if (amberLinePaint == null) {
                amberLinePaint = new Paint();
                amberLinePaint.setColor(0xFFFF9000);
            }
            if (grayLinePaint == null) {
                grayLinePaint = new Paint();
                grayLinePaint.setColor(0xFF808080);
            }

            // "Xyp" measures the height of a line including ascent and descent, and that height is
            // used as the line spacing.
            int gapY = BitmapCache.measureTextHeight("Xyp", clearedTitlePaint);
            dstRect.top += gapY;
            canvas.drawText(resources.getString(R.string.CaveCleared), screenDesign.getWidth() / 2,
                    dstRect.top, clearedTitlePaint);

            dstRect.top += gapY / 2;
            // This draws a two-pixel rule: red first, then amber one pixel below it.
            canvas.drawLine(dstRect.left, dstRect.top, dstRect.right, dstRect.top, bgPaint);
            dstRect.top++;
            canvas.drawLine(dstRect.left, dstRect.top, dstRect.right, dstRect.top,
                    amberLinePaint);
            dstRect.top++;

            dstRect.top += gapY / 2;
            gapY = BitmapCache.measureTextHeight("Xyp", amoebaPaint) * 3 / 2;

            dstRect.top += gapY;
            canvas.drawText(resources.getString(R.string.Time), dstRect.left,
                    dstRect.top, amoebaPaint);
            canvas.drawText(String.valueOf(time), dstRect.right, dstRect.top,
                    inventoryPaint2);

            dstRect.top += gapY;
            canvas.drawText(resources.getString(R.string.Lives), dstRect.left,
                    dstRect.top, amoebaPaint);
            canvas.drawText(String.valueOf(numLives), dstRect.right,
                    dstRect.top, inventoryPaint2);

            dstRect.top += gapY;
            canvas.drawLine(dstRect.left, dstRect.top, dstRect.right, dstRect.top,
                    grayLinePaint);

            dstRect.top += gapY;
            // Fake bold is set on the cached paints and never cleared, so all later after-cave
            // rows and frames draw bold as well.
            amoebaPaint.setFakeBoldText(true);
            inventoryPaint2.setFakeBoldText(true);
            canvas.drawText(resources.getString(R.string.Score), dstRect.left,
                    dstRect.top, amoebaPaint);
            canvas.drawText(String.valueOf(score), dstRect.right, dstRect.top,
                    inventoryPaint2);
        } // aftercave

        // The trigger page is drawn last so that it sits above everything else.
        if (hasTriggerPage()) {
            triggerPage.drawHints(canvas, this, 1);
        }

    }

}
