package net.norvalix.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.hints.HintPage;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.model.TileSprite;
import net.norvalix.bdtc.sound.SoundManager;

public final class Logic implements Serializable {

    private static final int[] rockfordStandFrames;
    private static final int[] dirtTileTable;
    private static final int[] coordTable;
    private static final int[] delayTable;
    private static final int[] diamondTileTable;
    private static final int[] explosionSteps;
    private static final int[] amoebaGrowthTable;
    private static final int[] boulderSteps;
    private static final int[] diamondFrameTable;
    private static final int[] butterflyFrameTable;
    private static final int[] amoebaFrameTable;
    private static final int[] hammerDownAnim;
    private static final int[] caveCompleteFrames;
    private static final int[] completeOffsets;
    private static final int[] firefly_frameTable;
    private static final int[] bombSteps;
    private static final int[] grabUpAnim;
    private static final int[] grabDownAnim;
    private static final int[] bonusFrames;
    private static final int[] idleAnimationFrames;
    private static final int[] butterflyTileTable;
    private static final int[] caveFallTable;
    public static final byte[] tableAnimationCount;
    private static final boolean[] flagTable;
    private static final byte[] tileCodes;
    private static final byte[] tileGroups;
    private static final int[] lookupValues;
    private static final int[] lookupOffsets;
    private static final int[] lookupLimits;
    private transient View view;
    private transient Vibrator vibrator;
    private transient Paint fillPaint;
    private transient Paint strokePaint;
    private transient Paint textPaint;
    private transient Paint overlayPaint;
    private transient int retroFlashCount;
    private transient boolean facingLeft;
    private transient int effectCounter;
    private int animationIndex;
    private int backgroundCount;
    private int cameraX;
    private int cameraY;
    private boolean caveCompleted;
    private int caveHeight;
    private boolean caveMasked;
    private boolean[] caveMaskedArray;
    private int caveMaskedArrayHeight;
    private int caveMaskedArrayWidth;
    private int caveNum;
    private int caveWidth;
    private boolean exploreCaveMode;
    private int frameCount;
    private int logicFrameCount;
    private boolean magicWallActive;
    private int magicWallTile;
    private long nextSpaceAbstractShitAllowedTime;
    private int numFramesSinceDiamondCollected;
    private boolean outboxActivated;
    private boolean rockfordAlive;
    private int[] rockfordAnimation;
    private int rockfordDir;
    private boolean rockfordMoving;
    private boolean rockfordMovingOnDirt;
    private int rockfordX;
    private int rockfordY;
    private int scaledRockfordHeight;
    private int scaledRockfordWidth;
    private int scaledScreenHeight;
    private int scaledScreenWidth;
    private int scaledTileHeight;
    private int scaledTileWidth;
    private SubState subState;
    private HintPage triggerPage;
    private final Random random = new Random();
    private byte[] caveObjects = new byte[1600];
    private short[] caveFlags = new short[1600];
    private int spaceAbstractShitX = -1;
    private int spaceAbstractShitY = -1;
    private int spaceAbstractShitFrameIndex = 0;
    private transient Context context;
    private transient LogicCallback callback;
    private transient Resources resources;
    private transient BitmapCache graphics;
    private transient SoundManager soundManager;
    private transient CavePackSource cavePack;
    private boolean retroGfx;
    private transient int[] indexBuffer;

    private void drawTileFrame(Canvas c, Bitmap tileImg, int x, int y) {
        final int srcTileW = graphics.getTileWidth();
        final int srcTileH = graphics.getTileHeight();
        final int dstTileW = scaledTileWidth;
        final int dstTileH = scaledTileHeight;
        int tileImgFrameCount = tileImg.getHeight() / tileImg.getWidth();
        int tileImgFrameIndex  = (frameCount >> 2) % tileImgFrameCount;
        c.clipRect(x, y, x+dstTileW, y+dstTileH, Region.Op.REPLACE);
        c.drawBitmap(tileImg, new Rect(0, tileImgFrameIndex*srcTileH, srcTileW, tileImgFrameIndex*srcTileH+srcTileH), new Rect(x, y, x+dstTileW, y+dstTileH), null);
    }

    private void drawRockfordFrame(Canvas c, Bitmap img, int frameIndex, int x, int y) {
        final int srcW = graphics.getRockfordWidth();
        final int srcH = graphics.getRockfordHeight();
        final int dstW = scaledRockfordWidth;
        final int dstH = scaledRockfordHeight;
        c.clipRect(x, y, x+dstW, y+dstH, Region.Op.REPLACE);
        c.drawBitmap(img, new Rect(0, frameIndex*srcH, srcW, frameIndex*srcH+srcH), new Rect(x, y, x+dstW, y+dstH), null);
    }

    private void drawCenteredText(Canvas c, String firstLine, String secondLine, int centerY) {
        final TextPaint tx = graphics.getTextPaint();
        final int tileY = graphics.getTextLineHeight();

        int textHeight = tileY;
        if (firstLine != null)
            textHeight += tileY;
        if (secondLine != null)
            textHeight += tileY;

        int y = centerY-textHeight/2;
        if (firstLine != null) {
            y += tileY/2;
            c.drawText(firstLine, c.getWidth()/2, y, tx);
        }
        if (secondLine != null) {
            c.drawText(secondLine, c.getWidth()/2, y+tileY, tx);
        }
    }

    private void drawScene(Canvas c, boolean drawRockford, int forceFrame) {
    	final long now = SystemClock.elapsedRealtime();

        // clip to entire view
        c.clipRect(0, 0, c.getWidth(), c.getHeight(), Region.Op.REPLACE);

        // draw background if available
        Bitmap background = retroGfx ? null : graphics.getBackground();
        if (background == null)
            c.drawColor(retroGfx ? 0xFF000000 : 0xFF002030);

        final boolean rotating = isRotating();
        // moving objects are drawn between tiles only without hints, rotation and on the last logic frame
        boolean drawTransparent = !hasTriggerPage() && !rotating && (3 != (logicFrameCount & 3));

        // figure out what tiles are visible
        int tileX = 0, tileXR = 0, tileY = 0, tileYR = 0;
        if (cameraX < 0) {
            tileX = -cameraX;
        } else {
            tileX = -(cameraX % scaledTileWidth);
            tileXR = cameraX / scaledTileWidth;
        }
        if (cameraY < 0) {
            tileY = -cameraY;
        } else {
            tileY = -(cameraY % scaledTileHeight);
            tileYR = cameraY / scaledTileHeight;
        }

        if (rotating) {
            while (tileXR > 0) {
                tileXR--;
                tileX -= scaledTileWidth;
            }
            while (tileYR > 0) {
                tileYR--;
                tileY -= scaledTileHeight;
            }
            callback.restart();
        }

        // save canvas
        c.save();
        if (Options.getInstance().isZoomEnabled()) {
            double zoom = Logic.getZoomFactor();
            c.scale((float) zoom, (float) zoom);
        }

        // draw repeated background
        if (background != null) {
            int offX = -cameraX/2;
            int offY = -cameraY/2;

            offX = offX % background.getWidth();
            offY = offY % background.getHeight();

            // negative numbers with modulo operator :|
            while (offX > 0)
                offX -= background.getWidth();
            while (offY > 0)
                offY -= background.getHeight();

            // background starts offscreen
            for (;offY<scaledScreenHeight;offY+=background.getHeight())
                for (int runX=offX;runX<scaledScreenWidth;runX+=background.getWidth())
                    c.drawBitmap(background, runX, offY, null);
        }

        // start writing in transition mode
        if (rotating) {
            c.save();
            forceFrame = 0;
            c.rotate(getRotationAngle(), scaledScreenWidth / 2, scaledScreenHeight / 2);
        }

        boolean detonatedAmoeba = retroGfx && retroFlashCount > 0;
        // flashing background behind the transparent tiles
        int solidBg = -2237031;
        boolean drawSolidBg = true;
        if (backgroundCount != 0) {
            int level = Math.min(255, 64 * backgroundCount);
            solidBg = 0xFF000000 | level << 16 | level << 8 | level;
        } else if (retroGfx && !detonatedAmoeba) {
            drawSolidBg = false;
        }

        if (drawSolidBg) {
            int runX = 0, runXR = 0, runYR = 0, runY = 0;
            if (cameraX < 0) {
                runX = -cameraX;
            } else {
                runX = -(cameraX % scaledTileWidth);
                runXR = cameraX / scaledTileWidth;
            }
            if (cameraY < 0) {
                runY = -cameraY;
            } else {
                runY = -(cameraY % scaledTileHeight);
                runYR = cameraY / scaledTileHeight;
            }
            
            boolean inTransit = isRotating();
            if (inTransit) {
                while (runXR > 0) {
                    runXR--;
                    runX -= scaledTileWidth;
                }
                while (runYR > 0) {
                    runYR--;
                    runY -= scaledTileHeight;
                }
            }
            int gameAreaWidth = inTransit ? Integer.MAX_VALUE : scaledScreenWidth;
            int gameAreaHeight = inTransit ? Integer.MAX_VALUE : scaledScreenHeight;

            for (int j=runYR;runY < gameAreaHeight && j < caveHeight; j++, runY += scaledTileHeight) {
                int offX = runXR;
                int o = offX + j*40;
                for (int i=runX;i < gameAreaWidth && offX < caveWidth; i += scaledTileWidth, offX++, o++) {
                    final byte obj = caveObjects[o];
                    if (obj < 0 || obj >= 46)
                        Log.w("BDTC", "found invalid tile: "+obj);
                    else if (flagTable[obj]){
                        if (solidBg != -2237031) {
                            c.clipRect(i, runY, i+scaledTileWidth, runY+scaledTileHeight, Region.Op.REPLACE);
                            c.drawColor(solidBg);
                        } else if (!retroGfx || detonatedAmoeba)
                            drawTile(c, 0, i, runY, false, caveFlags[o], offX, j);
                    }
                }
            }
        }

        List<TileSprite> drawNow = new ArrayList<TileSprite>();
        // disco wall
        magicWallTile = magicWallActive ? 26 : 2;
        // check if loaded cave pack has customized exit images
        Bitmap rockford = null;
        if (outboxActivated)
            rockford = cavePack.getActiveExitImage(caveNum, graphics);
        else
            rockford = cavePack.getExitImage(caveNum, graphics);
        boolean customRockford = rockford != graphics.getExitImage(retroGfx) && rockford != graphics.getActiveExitImage(retroGfx);
        
        final int gameAreaWidth = rotating ? Integer.MAX_VALUE : scaledScreenWidth;
        final int gameAreaHeight = rotating ? Integer.MAX_VALUE : scaledScreenHeight;

        // main loop runs row by row, i being the running screen position
        for (int j=tileYR, runY=tileY;runY<gameAreaHeight && j<caveHeight;j++,runY+=scaledTileHeight) {
            int offX = tileXR;
            int o = offX + j * 40;
            for(int i=tileX;i<gameAreaWidth && offX < caveWidth;i+=scaledTileWidth,offX++,o++) {
                final byte obj = caveObjects[o];
                final short flags = caveFlags[o];
                int tile = obj, tileDX = 0, tileDY = 0;
                if (tile == 8) {
                    drawNow.add(new TileSprite(obj, flags, i, runY, offX, j));
                } else if (tile == 0) {
                    // chance for flickering space
                    if (!retroGfx) {
                        if (nextSpaceAbstractShitAllowedTime < now && (o > 40 ? caveObjects[o - 40] : 0) != 0)
                            if (0 == random.nextInt(256)) {
                                spaceAbstractShitX = offX;
                                spaceAbstractShitY = j;
                                spaceAbstractShitFrameIndex = 0;
                                nextSpaceAbstractShitAllowedTime = now + 2000;
                            }
                        if (offX == spaceAbstractShitX && j == spaceAbstractShitY) {
                            final int srcTileW = graphics.getTileWidth();
                            final int srcTileH = graphics.getTileHeight();
                            final int dstTileW = scaledTileWidth;
                            final int dstTileH = scaledTileHeight;
                            final Bitmap tileImg = graphics.getSpaceSparkleImage();
							final int tileImgFrameIndex  = spaceAbstractShitFrameIndex;
							c.clipRect(i, runY, i + dstTileW, runY + dstTileH, Region.Op.REPLACE);
							c.drawBitmap(tileImg,
								new Rect(0, tileImgFrameIndex*srcTileH, srcTileW, tileImgFrameIndex*srcTileH+srcTileH),
								new Rect(i, runY, i + dstTileW, runY + dstTileH), null);
                            spaceAbstractShitFrameIndex++;
                            if (spaceAbstractShitFrameIndex >= graphics.getSpaceSparkleImage().getHeight() / graphics.getTileHeight())
                                spaceAbstractShitX = spaceAbstractShitY = -1;
                        }
                    }
                } else {
                    // move object
                    boolean objectRotation = (flags & 0x100)!= 0 && !exploreCaveMode;
                    int rotationFrameCount = 3-(logicFrameCount&3);
                    if (objectRotation && drawTransparent) {
                        switch (flags & 0xF) {
                                case 1: tileDY = scaledTileHeight*rotationFrameCount/4; break;
                                case 2: tileDX = -scaledTileWidth*rotationFrameCount/4; break;
                                case 3: tileDY = -scaledTileHeight*rotationFrameCount/4; break;
                                case 4: tileDX = scaledTileWidth*rotationFrameCount/4; break;
                        }
                    }
                        
                    switch (obj) {
                        case 26:
                            tile = magicWallTile;
                            break;
                        case 42:
                        case 45:
                            if (forceFrame >= 0)
                                tile = forceFrame;
                            break;
                        default:
                            int animFrameIndex = (logicFrameCount>>2);
                            int animFrameCount = tableAnimationCount[obj];
                            if (animFrameCount > 0)
                                tile = obj + animFrameIndex % animFrameCount;
                    }

                    if (42 == tile || 45 == tile) {
                        if (42 == tile && rockfordMovingOnDirt && 3 != (logicFrameCount & 3))
                            // draw later, after the main loop
                            drawNow.add(new TileSprite(8, flags, i, runY, true, offX, j));
                    } else if (tile == 34 && customRockford) {
                        if (outboxActivated) {
                            if (rockford == graphics.getLargeActiveExitImage()) {
                                // animated sprite in rockford size
                                int animFrameIndex = (frameCount >> 2) & 7;
                                final int x = i + tileDX;
                                final int y = runY + tileDY - (scaledRockfordHeight - scaledTileHeight);
                                final int srcW = graphics.getRockfordWidth();
                                final int srcH = graphics.getRockfordHeight();
                                final int dstW = scaledRockfordWidth;
                                final int dstH = scaledRockfordHeight;

                                c.clipRect(x, y, x+dstW, y+dstH, Region.Op.REPLACE);
                                Rect srcRect = new Rect(0, animFrameIndex * srcH, srcW, animFrameIndex * srcH + srcH);
                                Rect dstRect = new Rect(x, y, x + dstW, y + dstH);

                                c.drawBitmap(graphics.getLargeActiveExitImage(), srcRect, dstRect, null);
                            } else
                                drawTileFrame(c, rockford, i+tileDX, runY + tileDY);
                        } else if (rockford == graphics.getLargeExitImage()) {
                            final int x = i + tileDX;
                            final int y = runY + tileDY - (scaledRockfordHeight - scaledTileHeight);
                            final int srcW = graphics.getRockfordWidth();
                            final int srcH = graphics.getRockfordHeight();
                            final int dstW = scaledRockfordWidth;
                            final int dstH = scaledRockfordHeight;

                            c.clipRect(x, y, x+dstW, y+dstH, Region.Op.REPLACE);
                            Rect srcRect = new Rect(0, 0, srcW, srcH);
                            Rect dstRect = new Rect(x, y, x + dstW, y + dstH);
                            c.drawBitmap(graphics.getLargeExitImage(), srcRect, dstRect, null);
                        } else
                            drawTileFrame(c, rockford, i+tileDX, runY + tileDY);
                    } else
                        drawTile(c, tile, i+tileDX, runY + tileDY, false, flags, offX, j);
                }
            }
        }

        // deferred tiles are drawn after the main loop so they are not overwritten
        for(TileSprite sprite: drawNow) {
            drawTile(c, sprite.getTile(), sprite.getX(), sprite.getY(), sprite.isDelayed(), sprite.getFlags(), sprite.getCaveX(), sprite.getCaveY());
        }

        if (drawRockford) {
            int rockfordScreenX = -cameraX + rockfordX*scaledTileWidth, rockfordScreenY = -cameraY + rockfordY*scaledTileHeight;
            // sprite is taller than a tile, align its bottom with the tile
            rockfordScreenY -= scaledRockfordHeight - scaledTileHeight;
            if (rockfordMoving) {
                // move rockford
                int offsy = 3-(logicFrameCount&3);
                if (hasTriggerPage())
                    offsy = 0;
                switch (rockfordDir) {
                    case 1: rockfordScreenY += offsy * scaledTileHeight / 4; break;
                    case 2: rockfordScreenX -= offsy * scaledTileWidth / 4; break;
                    case 3: rockfordScreenY -= offsy * scaledTileHeight / 4; break;
                    case 4: rockfordScreenX += offsy * scaledTileWidth / 4; break;
                }
            }

            if (caveCompleted) {
                if (caveCompleteFrames != rockfordAnimation)
                    setRockfordAnimation(caveCompleteFrames);
                if (retroGfx) {
                    Bitmap img = facingLeft ? graphics.getRockfordLeftImage(retroGfx) : graphics.getRockfordRightImage(retroGfx);
                    drawRockfordFrame(c, img, frameCount & 3, rockfordScreenX, rockfordScreenY);
                } else {
                    int level = rockfordScreenY + completeOffsets[animationIndex];
                    drawRockfordFrame(c, graphics.getCaveCompleteImage(), animationIndex, rockfordScreenX, level);
                }
            } else if (rockfordAlive) {
                if (rockfordAnimation == null) {
                    drawRockfordFrame(c, graphics.getRockfordImage(retroGfx), 0, rockfordScreenX, rockfordScreenY);
                } else {
                    Bitmap img = null;
                    if (bonusFrames == rockfordAnimation) {
                        img = graphics.getBonusImage(retroGfx);
                    } else if (hammerDownAnim == rockfordAnimation) {
                        img = graphics.getHammerDownImage();
                    } else if (diamondFrameTable == rockfordAnimation) {
                        img = graphics.getDiamondFrameImage();
                    } else if (butterflyFrameTable == rockfordAnimation) {
                        img = graphics.getButterflyFrameImage();
                    } else if (amoebaFrameTable == rockfordAnimation) {
                        img = graphics.getAmoebaFrameImage();
                    } else if (amoebaGrowthTable == rockfordAnimation) {
                        img = graphics.getAmoebaGrowthImage();
                    } else if (boulderSteps == rockfordAnimation) {
                        img = graphics.getBoulderStepsImage();
                    } else if (delayTable == rockfordAnimation) {
                        img = retroGfx ? (facingLeft ? graphics.getRockfordLeftImage(retroGfx) : graphics.getRockfordRightImage(retroGfx)) : graphics.getDelayImage();
                    } else if (rockfordStandFrames == rockfordAnimation) {
                        img = graphics.getRockfordLeftImage(retroGfx);
                    } else if (dirtTileTable == rockfordAnimation) {
                        img = graphics.getRockfordRightImage(retroGfx);
                    } else if (coordTable == rockfordAnimation) {
                        img = retroGfx ? (facingLeft ? graphics.getRockfordLeftImage(retroGfx) : graphics.getRockfordRightImage(retroGfx)) : graphics.getCoordImage();
                    } else if (diamondTileTable == rockfordAnimation) {
                        img = graphics.getDiamondTileImage(retroGfx);
                    } else if (explosionSteps == rockfordAnimation) {
                        img = graphics.getExplosionImage(retroGfx);
                    } else if (butterflyTileTable == rockfordAnimation) {
                        img = graphics.getButterflyTileImage();
                    } else if (caveFallTable == rockfordAnimation) {
                        img = graphics.getCaveFallImage(retroGfx);
                    } else if (idleAnimationFrames == rockfordAnimation) {
                        img = graphics.getIdleImage(retroGfx);
                    } else if (firefly_frameTable == rockfordAnimation) {
                        img = graphics.getFireflyImage(retroGfx);
                    } else if (bombSteps == rockfordAnimation) {
                        img = graphics.getBombImage(retroGfx);
                    } else if (grabUpAnim == rockfordAnimation) {
                        img = graphics.getGrabUpImage(retroGfx);
                    } else if (grabDownAnim == rockfordAnimation) {
                        img = graphics.getGrabDownImage(retroGfx);
                    }
                    if (img == null)
                        drawRockfordFrame(c, graphics.getRockfordImage(retroGfx), 0, rockfordScreenX, rockfordScreenY);
                    else {
                        drawRockfordFrame(c, img, rockfordAnimation[animationIndex], rockfordScreenX, rockfordScreenY);
                    }
                }
            }
        }
        
        if (rotating)
            c.restore();
        // write hints
        if (hasTriggerPage())
            triggerPage.drawHints(c, this, 0);
        
        c.restore();

        // masked cave or cover effect
        if (caveMasked || SubState.COVER.equals(subState)) {
            final int srcW = graphics.getTileWidth();
            final int srcH = graphics.getTileHeight();
            final int phaseDY = logicFrameCount&3;

            int viewWidth = getViewWidth();
            int viewHeight = getScreenOrientation();
            int maskRow = 0;
            for (int maskedY = 0; maskedY < viewHeight; maskedY += (srcH/2)) {
                int maskCol = 0;
                for (int maskedX = 0; maskedX < viewWidth; maskedX += (srcW/2)) {
                    boolean render = caveMaskedArray[caveMaskedArrayWidth*maskRow+maskCol];
                    // rendering in cover mode? invert condition
                    if (SubState.COVER.equals(subState))
                        render = !render;
                    if (render) {
                        int dstW = graphics.getTileWidth();
                        int dstH = graphics.getTileHeight();
                        c.clipRect(maskedX, maskedY, maskedX+(dstW/2), maskedY+(dstH/2), Region.Op.REPLACE);
                        c.drawBitmap(graphics.getMaskImage(retroGfx), maskedX, maskedY - phaseDY*dstH/2, null);
                    }
                    // the mask pattern repeats horizontally
                    maskCol++;
                    if (maskCol >= caveMaskedArrayWidth)
                        maskCol = 0;
                }
                // and vertically
                maskRow++;
                if (maskRow >= caveMaskedArrayHeight)
                    maskRow = 0;
            }
        }

        numFramesSinceDiamondCollected++;
    }
}
