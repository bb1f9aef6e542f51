package net.norvalix.bdtc.controller;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Random;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.model.ControlType;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.stats.StatsManager;
import net.norvalix.bdtc.storage.CipherStreams;

public final class Logic implements Serializable {

	private void updateScaledSizes() {
		double zf = getZoomFactor();

		scaledTileWidth = (int) (zf * graphics.getSpaceWidth());
		scaledTileHeight = (int) (zf * graphics.getSpaceTileWidth());

		scaledDirtWidth = (int) (zf * graphics.getDirtWidth());
		scaledDirtHeight = (int) (zf * graphics.getTileWidth());

		scaledRockfordWidth = (int) (zf * graphics.getRockfordWidth());
		scaledRockfordHeight = (int) (zf * graphics.getRockfordHeight());

		scaledScreenWidth = (int) ((1d / zf) * getViewWidth());
		scaledScreenHeight = (int) ((1d / zf) * getScreenOrientation());
	}

	private boolean isGameplayRunning() {
		return SubState.GAMEPLAY.equals(subState) && rockfordAlive && !caveCompleted && !gameOver
				&& getRemainingTime() > 0 && !isRotating() && !inventoryOpening && !inventoryClosing;
	}

	/**
	 * Only interior cells are searched. If no cell holds 42, the previous coordinates are kept.
	 */
	private void findRockford() {
		for (int y = 1; y < caveHeight - 1; y++) {
			for (int x = 1; x < caveWidth - 1; x++) {
				if (42 == caveObjects[y * 40 + x]) {
					rockfordX = x;
					rockfordY = y;
					return;
				}
			}
		}
	}

	/**
	 * Scans the whole cave, border included. The first cell holding 34 in row order wins, and none
	 * at all throws.
	 */
	private void findOutbox() {
		outboxX = outboxY = -1;

		for (int y = 0; y < caveHeight; y++) {
			for (int x = 0; x < caveWidth; x++) {
				if (34 == caveObjects[y * 40 + x]) {
					outboxX = x;
					outboxY = y;
					return;
				}
			}
		}

		throw new RuntimeException("can't find outbox in cave: " + caveNum);
	}

	/**
	 * This centers the player's tile on screen. For example, tile 16, x 10 and screen 320 give 160
	 * - 160 + 8 = 8.
	 */
	private void centerCameraOnRockford() {
		cameraTargetX =
				scaledTileWidth * rockfordX - scaledScreenWidth / 2
						+ scaledTileWidth / 2;
		cameraTargetY =
				scaledTileHeight * rockfordY - scaledScreenHeight / 2
						+ scaledTileHeight / 2;
	}

	/**
	 * Returns true only if writeObject and flush both succeed. A failure while closing is logged
	 * but does not change the result. Stats are saved in finally, so they are written even when
	 * the game save fails.
	 */
	public static boolean saveGame(Logic logic, Context context) {
		Log.d("BDTC", "saving game");

		boolean result = false;

		ObjectOutputStream out = null;

		try {
			out = CipherStreams.openEncryptedOutput(context, "bdme2save");
			out.writeObject(logic);
			out.flush();
			result = true;
		} catch (Exception e) {
			Log.e("BDTC", "error saving game", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					Log.e("BDTC", "error closing saved game", e);
				}
			}

			StatsManager.save(BDTC.statsManager, context);
		}

		return result;
	}

	/**
	 * This loads and decodes the whole save just to test that it exists.
	 */
	public static boolean saveGameExists(Context context) {
		Log.d("BDTC", "checking if saved game exists");

		return null != loadGame(context);
	}

	private void resetCameraAfterOrientationChange() {
		Log.d("BDTC", "fixCameraAfterOrientationChange");

		centerCameraOnRockford();

		cameraX = cameraTargetX;
		cameraY = cameraTargetY;
	}

	/**
	 * Returns false while the camera still has to move, or while a trigger page holds it.
	 * Positions are compared in quarter-tile units, so a gap of less than a quarter tile counts as
	 * arrived. scaledTileWidth must be at least 4, or the division throws.
	 */
	private boolean moveCameraTowardTarget() {
		boolean cameraMoveFinished = true;

		if (!exploreCaveMode && !isRotating()) {
			int cameraXt = cameraX / (scaledTileWidth / 4);
			int cameraYt = cameraY / (scaledTileWidth / 4);

			int cameraTargetXt = cameraTargetX / (scaledTileWidth / 4);
			int cameraTargetYt = cameraTargetY / (scaledTileWidth / 4);

			if (cameraXt != cameraTargetXt || cameraYt != cameraTargetYt) {
				if (hasTriggerPage()) {
					cameraMoveFinished = false;
				} else {
					// Each call moves at most a quarter tile on each axis and clamps at the
					// target, so the camera never overshoots.
					if (cameraX < cameraTargetX) {
						cameraX += scaledTileWidth / 4;
						if (cameraX > cameraTargetX) {
							cameraX = cameraTargetX;
						}
					} else if (cameraX > cameraTargetX) {
						cameraX -= scaledTileWidth / 4;
						if (cameraX < cameraTargetX) {
							cameraX = cameraTargetX;
						}
					}

					if (cameraY < cameraTargetY) {
						cameraY += scaledTileHeight / 4;
						if (cameraY > cameraTargetY) {
							cameraY = cameraTargetY;
						}
					} else if (cameraY > cameraTargetY) {
						cameraY -= scaledTileHeight / 4;
						if (cameraY < cameraTargetY) {
							cameraY = cameraTargetY;
						}
					}

					cameraMoveFinished = false;
				}
			}
		}

		return cameraMoveFinished;
	}

	private void updateCameraPosition() {
		if (exploreCaveMode) {
			scrollCave(0, 0);
		} else {
			cameraX =
					scaledTileWidth * rockfordX - scaledScreenWidth / 2
							+ scaledTileWidth / 2;
			cameraY =
					scaledTileHeight * rockfordY - scaledScreenHeight / 2
							+ scaledTileHeight / 2;

			if (rockfordMoving) {
				int deltaY = 0;
				int deltaX = 0;
				// logicFrameCount & 3 runs 0, 1, 2, 3, so v is 3, 2, 1, 0. The camera lags the
				// moving player by v quarter tiles and catches up at the end of each four-frame
				// move.
				int v = 3 - (logicFrameCount & 3);

				if (hasTriggerPage()) {
					v = 0;
				}

				// Direction codes are 1 and 3 for vertical and 2 and 4 for horizontal. Any other
				// value leaves both offsets at 0.
				switch (rockfordDir) {
					case 1:
						deltaY = v * scaledTileHeight / 4;
						break;

					case 2:
						deltaX = v * -scaledTileWidth / 4;
						break;

					case 4:
						deltaX = v * scaledTileWidth / 4;
						break;

					case 3:
						deltaY = v * -scaledTileHeight / 4;
						break;
				}

				cameraX += deltaX;
				cameraY += deltaY;
			}
		}
	}

	private void initCaveMask() {
		caveMasked = true;
		caveMaskedIndex = 0;

		for (int i = 0; i < caveMaskedArray.length; i++) {
			caveMaskedArray[i] = true;
		}

		// Each cell of caveMaskedOrder holds a bit that says at which uncover step the cell is
		// revealed; 0 means no step has been picked for it yet.
		for (int i = 0; i < caveMaskedOrder.length; i++) {
			caveMaskedOrder[i] = 0;
		}

		int x = 1;
		// There are 16 passes, one per bit, and each marks length / 8 cells, so about twice as
		// many marks as cells are placed in total.
		int avgStep = caveMaskedOrder.length / 8;

		// 1, 2, 4, 8, 16, 32, 64, 128, 256, ..., 32768
		while (x < 65536) {
			for (int i = 0; i < avgStep; i++) {
				int n = Math.abs(random.nextInt()) % caveMaskedOrder.length;

				// find empty space
				while (0 != (caveMaskedOrder[n] & x)) {
					n++;
					n %= caveMaskedOrder.length;
				}

				// When x is 32768, the short cast makes it -32768, which still has bit 15 set, so
				// the step test in advanceCaveUncover still matches.
				caveMaskedOrder[n] = (short) x;
			}

			x <<= 1;
		}

		// Any cell that was never picked gets -128, which is 0xFF80 as a short. Bits 7 to 15 are
		// set, so the cell is uncovered at the step where caveMaskedIndex reaches 128, if it has
		// not been uncovered earlier.
		for (int i = 0; i < caveMaskedOrder.length; i++) {
			if (0 == caveMaskedOrder[i]) {
				caveMaskedOrder[i] = -128;
			}
		}
	}

	/**
	 * Each call moves the mask on by one step: 1, 2, 4 and so on up to 32768, which uncovers the
	 * cells holding that bit. The next call, at 65536, ends masking.
	 */
	private void advanceCaveUncover() {
		if (caveMasked) {
			if (0 == caveMaskedIndex) {
				caveMaskedIndex = 1;
			} else {
				caveMaskedIndex <<= 1;
			}

			if (caveMaskedIndex < 65536) {
				for (int i = 0; i < caveMaskedOrder.length; i++) {
					if (0 != (caveMaskedOrder[i] & caveMaskedIndex)) {
						caveMaskedOrder[i] = 0;
						caveMaskedArray[i] = false;
					}
				}

				playSound(24, true);
			} else {
				caveMasked = false;

				// The final sound is not played while covering.
				if (!SubState.COVER.equals(subState)) {
					playSound(24);
				}
			}
		}
	}

	private int getRemainingTime() {
		return caveTime - gameTime;
	}

	private void updateScore() {
		// A value of 0 means no bonus threshold has been scheduled yet.
		if (0 == nextBonusLifeAt) {
			scheduleNextBonusLife();
		} else {
			checkBonusLife();
		}

		BDTC.statsManager.set("cave.current.score", score - caveStartScore);
	}

	/**
	 * Same as isGameplayRunning, but explore mode, an open inventory and a trigger page also block
	 * control.
	 */
	public final boolean canControlRockford() {
		return SubState.GAMEPLAY.equals(subState)
				&& rockfordAlive
				&& !caveCompleted
				&& !gameOver
				&& getRemainingTime() > 0
				&& !isRotating()
				&& !exploreCaveMode
				&& !isInventoryOpen()
				&& !inventoryOpening
				&& !inventoryClosing
				&& !hasTriggerPage();
	}

	public final void cleanup() {
	}

	public final void clearKeyDown() {
		shouldClearKeyDown = true;
	}

	public final void clearKeyLeft() {
		shouldClearKeyLeft = true;
	}

	public final void clearKeyRight() {
		shouldClearKeyRight = true;
	}

	public final void clearKeyUp() {
		shouldClearKeyUp = true;
	}

	public final void clearKeyZoomMinus() {
		keyZoomMinus = false;
	}

	public final void clearKeyZoomPlus() {
		keyZoomPlus = false;
	}

	/**
	 * Direction keys are only flagged for clearing, while zoom and pause keys are cleared at once
	 * and only when pauseKeys is true.
	 */
	public final void clearKeys(boolean pauseKeys) {
		shouldClearKeyUp = true;
		shouldClearKeyRight = true;
		shouldClearKeyLeft = true;
		shouldClearKeyDown = true;

		if (pauseKeys) {
			keyZoomMinus = false;
			keyZoomPlus = false;
			keyPausePlay = false;
		}
	}

	/**
	 * The guard stops a second explosion once the player is dead or the game is over.
	 */
	public final void commitSuicide() {
		if (rockfordAlive && !gameOver) {
			explodeAt(rockfordY * 40 + rockfordX, 0);
			rockfordAlive = false;
		}
	}

	/**
	 * Virtual key buttons are sized from the up-key bitmap and laid out with 4-pixel gaps. In dpad
	 * modes, and in any other mode, all four key rects are set to -1 so that no touch can match
	 * them.
	 */
	public final void controlTypeChanged() {
		int width = getViewWidth();
		int height = getScreenOrientation();

		ControlType controlType = Options.getInstance().getControlType();

		if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)) {
			caveRect.left = 4;
			caveRect.bottom = height;
			Bitmap bm = graphics.getVirtualKeyUp(false);
			caveRect.right = caveRect.left + bm.getWidth();
			caveRect.top = caveRect.bottom - bm.getHeight();

			cameraRect.left = caveRect.left;
			cameraRect.right = caveRect.right;
			cameraRect.bottom = caveRect.top - 4;
			cameraRect.top = cameraRect.bottom - bm.getHeight();

			bufferRect.right = width - 4;
			bufferRect.left = bufferRect.right - bm.getWidth();
			bufferRect.bottom = caveRect.bottom;
			bufferRect.top = bufferRect.bottom - bm.getHeight();

			clipRect.right = bufferRect.left - 4;
			clipRect.left = clipRect.right - bm.getWidth();
			clipRect.bottom = bufferRect.bottom;
			clipRect.top = bufferRect.top;
		} else if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
			caveRect.right = width - 4;
			caveRect.bottom = height;
			Bitmap bm = graphics.getVirtualKeyUp(false);
			caveRect.left = caveRect.right - bm.getWidth();
			caveRect.top = caveRect.bottom - bm.getHeight();

			cameraRect.left = caveRect.left;
			cameraRect.right = caveRect.right;
			cameraRect.bottom = caveRect.top - 4;
			cameraRect.top = cameraRect.bottom - bm.getHeight();

			clipRect.left = 4;
			clipRect.right = clipRect.left + bm.getWidth();
			clipRect.top = caveRect.top;
			clipRect.bottom = caveRect.bottom;

			bufferRect.left = clipRect.right + 4;
			bufferRect.right = bufferRect.left + bm.getWidth();
			bufferRect.top = clipRect.top;
			bufferRect.bottom = caveRect.bottom;
		} else {
			if (ControlType.DPAD_RIGHT_HANDED.equals(controlType)) {
				Bitmap bm = graphics.getVirtualDpad();
				dpadRect.right = width;
				dpadRect.left = dpadRect.right - bm.getWidth();
				dpadRect.bottom = height;
				dpadRect.top = dpadRect.bottom - bm.getHeight();
			} else if (ControlType.DPAD_LEFT_HANDED.equals(controlType)) {
				Bitmap bm = graphics.getVirtualDpad();
				dpadRect.left = 0;
				dpadRect.right = dpadRect.left + bm.getWidth();
				dpadRect.bottom = height;
				dpadRect.top = dpadRect.bottom - bm.getHeight();
			}

			caveRect.left = caveRect.right = caveRect.top = caveRect.bottom = -1;
			cameraRect.left = cameraRect.right = cameraRect.top = cameraRect.bottom = -1;
			clipRect.left = clipRect.right = clipRect.top = clipRect.bottom = -1;
			bufferRect.left = bufferRect.right = bufferRect.top = bufferRect.bottom = -1;
		}
	}

	public final void doDraw(Canvas canvas) {
		if (SubState.UNCOVER.equals(subState)) {
			drawScene(canvas, false, 17);
			drawScene(canvas);
		} else if (SubState.COVER.equals(subState)) {
			drawScene(canvas, false, 0);
			drawScene(canvas);
		} else if (SubState.BIRTH.equals(subState)) {
			drawScene(canvas, false, tileToDraw);
			drawScene(canvas);
		} else if (SubState.GAMEPLAY.equals(subState)
				|| SubState.AFTERCAVE.equals(subState)) {
			updateCameraPosition();
			drawScene(canvas, true, -1);
			drawScene(canvas);
		}

		// The logic frame counter stops while exploring, while the inventory is busy or while a
		// trigger page is shown, which freezes the movement phase used by updateCameraPosition.
		if (!isExploreCaveMode() && isInventoryIdle() && !hasTriggerPage()) {
			logicFrameCount++;
		}

		frameCount++;
	}

	private static final int[] dirtTileTable;
	private static final int[] coordTable;
	private static final int[] delayTable;
	private static final int[] diamondTileTable;
	private static final int[] diamondFrameTable;
	private static final int[] butterflyFrameTable;
	private static final int[] amoebaFrameTable;
	private static final int[] firefly_frameTable;
	private static final int[] bombSteps;
	private static final int[] grabDownAnim;
	private static final int[] grabUpAnim;
	private static final int[] bonusFrames;
	private static final int[] idleAnimationFrames;
	private static final int[] butterflyTileTable;
	private static final int[] caveFallTable;
	private static final boolean[] flagTable;
	private static final byte[] birthSequenceDefault;
	private static final byte[] birthSequenceRetro;
	private static final byte[] bounceSequence;

	private final Random random = new Random();
	private boolean[] caveMaskedArray;
	private short[] caveMaskedOrder;
	private boolean caveMasked;
	private int caveMaskedIndex;
	private int nextBonusLifeAt;

	private int cameraX;
	private int cameraY;
	private int cameraTargetX;
	private int cameraTargetY;

	private boolean rockfordMoving;
	private int rockfordDir;

	private int rockfordX;
	private int rockfordY;

	private int outboxX;
	private int outboxY;

	private int frameCount;

	private int scaledScreenWidth;
	private int scaledScreenHeight;
	private int scaledTileWidth;
	private int scaledTileHeight;
	private int scaledRockfordWidth;
	private int scaledRockfordHeight;
	private int scaledDirtWidth;
	private int scaledDirtHeight;

	private SubState subState;
	private int caveNum;
	private int score;
	private int logicFrameCount;
	private int gameTime;
	private int caveTime;
	private int caveStartScore;
	private int caveWidth;
	private int caveHeight;
	private boolean rockfordAlive;
	private boolean caveCompleted;
	private boolean gameOver;
	/**
	 * The sound player, graphics and rects are transient, so they are not in a saved game and must
	 * be set again after loading.
	 */
	private transient SoundManager soundPlayer;
	private transient BitmapCache graphics;
	private boolean shouldClearKeyUp;
	private boolean shouldClearKeyRight;
	private boolean shouldClearKeyLeft;
	private boolean shouldClearKeyDown;
	private boolean keyZoomMinus;
	private boolean keyZoomPlus;
	private boolean keyPausePlay;
	private int tileToDraw;
	private boolean inventoryOpening;
	private boolean inventoryClosing;
	private transient Rect cameraRect = new Rect();
	private transient Rect caveRect = new Rect();
	private transient Rect clipRect = new Rect();
	private transient Rect bufferRect = new Rect();
	private transient Rect dpadRect = new Rect();
	private boolean exploreCaveMode;

	/**
	 * The cave is stored row by row with a fixed stride of 40, so cell (x, y) is at y * 40 + x and
	 * 1600 cells hold 40 rows of 40; every scan here relies on that stride, not on caveWidth.
	 */
	private byte[] caveObjects = new byte[1600];

	private static final int[] amoebaDirOffsets;
	private static final int[] amoebaFlagTable;
}
