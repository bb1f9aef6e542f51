package net.norvalix.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.model.DelayedRelativeTile;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.sound.SoundManager;

/**
 * Game state for one cave. Fields marked transient are not serialized and must be rebuilt by
 * postDeserializationInit before the object is used after loading.
 */
public final class Logic implements Serializable {

	private static final int[] explosionSteps;
	private static final int[] boulderSteps;
	private static final int[] bonusFrames;
	private static final int[] spaceAbstractShitFrameTable;
	private static final int[] spaceAbstractShitUpgradeFrameTable;
	private static final int[] guruCounterBitMasks;
	private static final int[] diamondTimer;
	private static final int[] flyingDiamondScoreDeltas;
	private static final int[] dirtyBitMasks;
	private static final int[] animationFrameTable;
	private static final int[] directionOffsets;
	private static final boolean[] solidTiles;
	private static final byte[] tileConversions;
	private static final int[] retroColorTable;

	private transient View gameView;
	private transient Vibrator vibrator;
	private transient Paint transparentPaint;
	private transient int retroFlashCount;

	private int amoebaSlowGrowthTime;
	private boolean bonusCave;
	private int cameraX;
	private int cameraY;
	private String caveAnnouncementText;
	private boolean caveCompleted;
	private int caveHeight;
	private int caveNum;
	private int caveStartScore;
	private int caveTime;
	private int caveWidth;
	private int countdown;
	private int diamondExtraValue;
	private int diamondValue;
	private int diamondsRequired;
	private int difficulty;
	private boolean exploreCaveMode;
	private boolean exploreCaveModeRequested;
	private long exploreModeLastScrollTimestamp;
	private int frameCount;
	private GameMode gameMode;
	private boolean gameOver;
	private int gameTime;
	private int haveDiamonds;
	private int heartBlinkingCount;
	private int initialFill;
	private boolean inventoryClosing;
	private int inventoryIndex;
	private boolean inventoryOpening;
	private double inventoryRotationTime;
	private boolean isSecretCave;
	private boolean keyDown;
	private boolean keyLeft;
	private boolean keyPausePlay;
	private boolean keyRight;
	private boolean keyUp;
	private boolean keyZoomMinus;
	private boolean keyZoomPlus;
	private int lastCaveTime;
	private int logicCount;
	private int logicFrameCount;
	private boolean magicWallActive;
	private int magicWallTime;
	private int maxAmoebas;
	private int maxOffset;
	private int nextBonusLifeAt;
	private long nextSpaceAbstractShitAllowedTime;
	private SubState oldSubState; // substate to return to after the pause menu
	private boolean outboxActivated;
	private int outboxX;
	private int outboxY;
	private boolean playerPressedPushGrab;
	private int randomSeed;
	private int randomSeed1;
	private int randomSeed2;
	private int randomSeed3;
	private int randomSeed4;
	private int randomSeed5;
	private int random_seed_1;
	private int random_seed_2;
	private boolean rockfordAlive;
	private long rotationEndTime;
	private float rotationStartAngle;
	private long rotationStartTime;
	private float rotationTargetAngle;
	private int scaledScreenHeight;
	private int scaledScreenWidth;
	private int scaledTileHeight;
	private int scaledTileWidth;
	private int score;
	private boolean shouldClearKeyDown;
	private boolean shouldClearKeyLeft;
	private boolean shouldClearKeyRight;
	private boolean shouldClearKeyUp;
	private int slimePermeability;
	private SubState subState;
	private int variationSeed;
	private byte variation_random_seed_1;
	private byte variation_random_seed_2;

	private final int[] objFill = new int[4];
	private final int[] objProbability = new int[4];
	private transient Rect cameraRect = new Rect();
	private transient Rect caveRect = new Rect();
	private transient Rect clipRect = new Rect();
	private transient Rect bufferRect = new Rect();
	private transient Rect dpadRect = new Rect();
	private byte[] caveObjects = new byte[1600];
	private short[] caveFlags = new short[1600];
	private byte[] caveTriggers = new byte[1600];
	private boolean[] triggerActivated = new boolean[256];
	private short[] dirtyTable = new short[101];
	private final List<DelayedRelativeTile> delayedRelativeTiles = new ArrayList<>();
	private final int[] inventory = new int[6];
	private final boolean[] inventoryChanged = new boolean[6];
	private int spaceAbstractShitX = -1;
	private int spaceAbstractShitY = -1;
	private int spaceAbstractShitFrameIndex = 0;
	private transient Context context;
	private transient Controller callback;
	private transient Resources resources;
	private transient BitmapCache graphics;
	private transient SoundManager soundPlayer;
	private transient CavePackSource cavePack;
	private String cavePackId;
	private boolean retroGfx;
	private transient int[] caveAttributes;

	/**
	 * Restores the transient collaborators after deserialization and then resets the transient UI
	 * state. cavePackId must match a loaded pack, otherwise cavePack stays null and
	 * getSpecialFlags throws.
	 */
	public final void postDeserializationInit(View rootView, Context context, Controller callback, Resources resources,
			BitmapCache graphics, SoundManager soundPlayer, Vibrator vibrator) {
		this.gameView = rootView;
		this.context = context;
		this.callback = callback;
		this.resources = resources;
		this.graphics = graphics;
		this.soundPlayer = soundPlayer;
		this.vibrator = vibrator;

		// recreate useful rects
		cameraRect = new Rect();
		caveRect = new Rect();
		clipRect = new Rect();
		bufferRect = new Rect();
		dpadRect = new Rect();

		init(false);

		// A game saved inside the pause menu resumes in the state that was active before pausing.
		if (SubState.PAUSED_MENU.equals(subState)) {
			setSubState(oldSubState);
		} else {
			setSubState(subState);
		}

		resetCameraAfterOrientationChange();

		inventoryOpening = false;
		inventoryClosing = false;
		inventoryRotationTime = 0;

		rotationEndTime = 0;
		rotationStartTime = 0;
		rotationTargetAngle = 0;
		rotationStartAngle = 0;

		exploreCaveModeRequested = false;
		exploreCaveMode = false;

		setRockfordAnimation(null);

		// load cavePack reference
		for (CavePackSource cp : BDTC.caveSets) {
			if (cavePackId.equals(cp.getHexId())) {
				cavePack = cp;
				break;
			}
		}

		caveAttributes = cavePack.getSpecialFlags();

		applyCaveAttributes();

		if (retroGfx) {
			retroFlashCount = 0;
			int[] tileColors = cavePack.getTileLayout(caveNum - 1);
			if (tileColors == null) {
				Log.w("BDTC", "missing retro colors for cave: " + caveNum);
			} else {
				graphics.applyPalette(tileColors);
			}
		}

		soundPlayer.setRetroMode(retroGfx);
	}

	public final void resetKeys(boolean resetAll) {
		// reset key buffer
		keyUp = keyRight = keyLeft = keyDown = false;
		shouldClearKeyUp = shouldClearKeyRight = shouldClearKeyLeft = shouldClearKeyDown = false;
		if (resetAll) {
			keyZoomMinus = keyZoomPlus = keyPausePlay = false;
			// restart onscreen controls
			callback.finish();
			callback.start();
		}
	}

	public final void restartCave() throws IOException {
		// The game is saved before the cave data is cleared, so the save holds the state from
		// before the restart.
		if (saveGame(this, context)) {
			Log.d("BDTC", "saved game");
		} else {
			Log.e("BDTC", "error saving game");
		}

		// reset cave objects
		delayedRelativeTiles.clear();
		// Cave arrays are a fixed 40-column grid of 1600 cells, so a cave may be at most 40 wide
		// and 40 high regardless of caveWidth and caveHeight.
		for (int i = 0; i < 1600; i++) {
			caveObjects[i] = 0;
			caveFlags[i] = 0;
			caveTriggers[i] = 0;
		}

		// load cave
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(cavePack.readRawBytes(resources, caveNum
				- 1)));

		// The variant byte gates the rest of the format: 5 and up adds a packed int per cell, a
		// fourth and fifth difficulty and wider fill values, 6 adds startRows, 7 adds slime
		// permeability and relative tiles. Every read after this must follow the same order.
		byte levelDataVariant = dis.readByte();

		// readByte is signed, so a width or height above 127 would come out negative.
		caveWidth = (int) dis.readByte();
		caveHeight = (int) dis.readByte();

		for (int y = 0; y < caveHeight; ++y) {
			for (int x = 0; x < caveWidth; ++x) {
				int attributes = 0;
				int trigger = 0;
				int classification = 0;

				if (levelDataVariant >= 5) {
					// Packed cell layout is trigger in bits 24-31, attributes in bits 8-23, tile
					// in bits 0-7; for example 0x05001203 gives trigger 5, attributes 0x0012 and
					// tile 3.
					int cell = dis.readInt();
					trigger = (cell >> 24) & 0xff;
					attributes = (cell >> 8) & 0xffff;
					classification = cell & 0xff;
				} else {
					classification = dis.readUnsignedByte();
				}

				// The row stride is always 40, not caveWidth, so cell (x, y) lives at y * 40 + x.
				int offset = y * 40 + x;
				caveObjects[offset] = (byte) classification;
				caveFlags[offset] = (short) attributes;
				caveTriggers[offset] = (byte) trigger;
			}
		}

		int level_time_1 = dis.readShort();
		int level_time_2 = dis.readShort();
		int level_time_3 = dis.readShort();

		int level_time_4 = 0;
		int level_time_5 = 0;

		if (levelDataVariant >= 5) {
			level_time_4 = dis.readShort();
			level_time_5 = dis.readShort();
		}

		int diamondsRequired1 = dis.readShort();
		int diamondsRequired2 = dis.readShort();
		int diamondsRequired3 = dis.readShort();
		int diamondsRequired4 = 0;
		int diamondsRequired5 = 0;

		if (levelDataVariant >= 5) {
			diamondsRequired4 = dis.readShort();
			diamondsRequired5 = dis.readShort();
		}

		diamondValue = dis.readShort();
		diamondExtraValue = dis.readShort();
		magicWallTime = dis.readShort();
		amoebaSlowGrowthTime = dis.readShort();

		// number of top rows that are filled separately
		int startRows = 0;
		if (levelDataVariant >= 6) {
			startRows = dis.readUnsignedByte();
		}

		if (levelDataVariant >= 5) {
			// Only the low 24 bits are kept, the same mask used for objFill below.
			initialFill = dis.readInt() & 0xffffff;
		} else {
			initialFill = dis.readByte() & 0xff;
		}

		randomSeed1 = dis.readByte() & 0xff;
		randomSeed2 = dis.readByte() & 0xff;
		randomSeed3 = dis.readByte() & 0xff;

		if (levelDataVariant >= 5) {
			randomSeed4 = dis.readByte() & 0xff;
			randomSeed5 = dis.readByte() & 0xff;
		}

		for (int i = 0; i < 4; ++i) {
			if (levelDataVariant >= 5) {
				objFill[i] = dis.readInt() & 0xffffff;
			} else {
				objFill[i] = dis.readByte() & 0xff;
			}
		}

		for (int i = 0; i < 4; ++i) {
			objProbability[i] = dis.readByte() & 0xff;
		}

		variationSeed = dis.readByte() & 0xff;

		if (levelDataVariant >= 7) {
			slimePermeability = dis.readByte() & 0xff;

			int relativeTiles = dis.readUnsignedByte();

			for (int i = 0; i < relativeTiles; ++i) {
				int existingTile = dis.readUnsignedByte();
				int newTile = dis.readUnsignedByte();
				int offset = dis.readUnsignedByte();

				Log.d("BDTC", "relativeTile: existing=" + existingTile + "  new=" + newTile + "  offset=" + offset);
				delayedRelativeTiles.add(new DelayedRelativeTile(existingTile, newTile, offset));
			}

			for (DelayedRelativeTile drt : delayedRelativeTiles) {
				Log.d("BDTC",
						"delayedRelativeTile: existingTile=" + drt.getExistingTile() + "  offset=" + drt.getOffset()
								+ "  newTile=" + drt.getNewTile());
			}
		}

		dis.close();

		// Relative tile writes must stay below this offset; for a 22-row cave it is 21 * 40 - 1 =
		// 839, the cell just before the last row.
		maxOffset = (caveHeight - 1) * 40 - 1;

		// A difficulty outside 0..4 leaves caveTime, diamondsRequired and randomSeed at their
		// previous values. Variants below 5 leave difficulties 3 and 4 at zero time, zero diamonds
		// and the last seeds read.
		if (difficulty == 0) {
			caveTime = level_time_1;
			diamondsRequired = diamondsRequired1;
			randomSeed = randomSeed1;
		} else if (1 == difficulty) {
			caveTime = level_time_2;
			diamondsRequired = diamondsRequired2;
			randomSeed = randomSeed2;
		} else if (2 == difficulty) {
			caveTime = level_time_3;
			diamondsRequired = diamondsRequired3;
			randomSeed = randomSeed3;
		} else if (3 == difficulty) {
			caveTime = level_time_4;
			diamondsRequired = diamondsRequired4;
			randomSeed = randomSeed4;
		} else if (4 == difficulty) {
			caveTime = level_time_5;
			diamondsRequired = diamondsRequired5;
			randomSeed = randomSeed5;
		}

		// reset randomseeds
		random_seed_1 = 0;
		random_seed_2 = randomSeed;
		variation_random_seed_1 = 0;
		variation_random_seed_2 = (byte) variationSeed;

		// rows between the top rows and the bottom row
		fillCaveRange(levelDataVariant, startRows, caveHeight - 1);

		{
			// the remaining rows must not change the random sequence
			int seed1 = random_seed_1;
			int seed2 = random_seed_2;

			if (startRows > 0) {
				// upper first rows
				fillCaveRange(levelDataVariant, 0, startRows);
			}

			// bottom row
			fillCaveRange(levelDataVariant, caveHeight - 1, caveHeight);

			// The seeds are restored so the top and bottom fills leave the random state as it was
			// after the middle rows.
			random_seed_1 = seed1;
			random_seed_2 = seed2;
		}

		// trigger modifications
		for (DelayedRelativeTile drt : delayedRelativeTiles) {
			for (int y = 0; y < caveHeight; ++y) {
				int offset = y * 40;
				for (int x = 0; x < caveWidth; ++x) {
					if (caveObjects[offset] == drt.getExistingTile()) {
						int tileOffset = drt.getOffset();
						// The offset wraps in both directions. For example, in a 40-wide cave an
						// offset of 41 from (39, 2) gives x = 80 % 40 = 0 and row 2 + 1 = 3.
						int modifyX = (x + tileOffset) % caveWidth;
						int modifyOffset = ((y + (tileOffset / caveWidth)) % caveHeight)
								* 40 + modifyX;
						// This skips the top row, the first cell of the second row and everything
						// from maxOffset on, which keeps the border cells untouched.
						if (modifyOffset > 40 + 1 && modifyOffset < maxOffset) {
							caveObjects[modifyOffset] = (byte) drt.getNewTile();
						}
					}
					++offset;
				}
			}
		}

		// This runs after the relative tiles are applied, so slime placed by them is included.
		rebuildSlimeList();

		// clear cave changes
		for (int i = 0; i < dirtyTable.length; ++i) {
			dirtyTable[i] = -1;
		}

		initCaveMask();

		// counting of slow amoebas at the beginning
		maxAmoebas = (22 * caveWidth * caveHeight) / 100;
		findAmoebas();

		updateCaveCounts();

		nextBonusLifeAt = 0;

		logicCount = 0;
		gameTime = 0;

		if (GameMode.ZEN.equals(gameMode)) {
			// Zen mode uses MAX_VALUE as "no time limit"; code that adds to caveTime would
			// overflow.
			caveTime = Integer.MAX_VALUE;
		}
		Log.d("BDTC", "gameMode=" + gameMode + "  caveTime=" + caveTime);
		haveDiamonds = 0;
		heartBlinkingCount = 0;
		caveCompleted = false;
		outboxActivated = false;
		magicWallActive = false;
		for (int i = 0; i < 6; ++i) {
			// slots 0, 2 and 5 start unlimited
			inventory[i] = (i == 0 || i == 2 || i == 5) ? Integer.MAX_VALUE
					: 0;
			if (retroGfx && (i == 0 || 1 == i
					|| 3 == i || 4 == i)) {
				inventory[i] = 0;
			}
			inventoryChanged[i] = false;
		}

		findRockford();

		findOutbox();

		// Outside retro mode, or in a bonus cave, the camera is first aimed at the outbox before
		// centring on Rockford.
		if (!retroGfx || 2 == caveAttributes[caveNum - 1]) {
			// find the outbox cords
			cameraX = outboxX * scaledTileWidth - scaledScreenWidth / 2 + scaledTileWidth / 2;
			cameraY = outboxY * scaledTileHeight - (scaledScreenHeight) / 2 + scaledTileHeight / 2;
		}
		centerCameraOnRockford();

		// reset triggers
		for (int i = 0; i < triggerActivated.length; ++i) {
			triggerActivated[i] = false;
		}

		// Cave numbers are 1-based; any number above the pack count is a secret cave and is never
		// marked revealed.
		isSecretCave = caveNum > cavePack.getCount();

		if (!isSecretCave && !cavePack.isRevealed(caveNum - 1)) {
			cavePack.reveal(caveNum - 1);
			cavePack.saveData(context);
		}

		caveStartScore = score;

		resetFlyingScores();
		clearCollectedInventory();
		resetCaveEffects();

		gameOver = false;
		rockfordAlive = true;
		lastCaveTime = -1;
		inventoryIndex = -1;
		playerPressedPushGrab = false;
		rotationTargetAngle = 0;
		rotationStartAngle = 0;
		rotationEndTime = 0;
		rotationStartTime = 0;
		inventoryOpening = false;
		inventoryClosing = false;
		inventoryRotationTime = 0;
		countdown = 0;
		clearHint();

		setRockfordAnimation(null);
		initCaveMask();
		resetKeys(true);
		BDTC.statsManager.resetCaveSpecific();

		spaceAbstractShitFrameIndex = 0;
		spaceAbstractShitY = -1;
		spaceAbstractShitX = -1;
		nextSpaceAbstractShitAllowedTime = SystemClock.elapsedRealtime() + 2000;

		// The announcement is shown only when no text is pending, so restarting while one is on
		// screen does not queue another.
		if (caveAnnouncementText == null) {
			showCaveAnnouncement();
		}

		// Attributes are fetched again because restartCave can run without
		// postDeserializationInit.
		caveAttributes = cavePack.getSpecialFlags();
		bonusCave = (caveAttributes[caveNum - 1] == 2);

		applyCaveAttributes();

		if (retroGfx) {
			retroFlashCount = 0;
			int[] tileColors = cavePack.getTileLayout(caveNum - 1);
			if (tileColors == null) {
				Log.w("BDTC", "missing retro colors for cave: " + caveNum);
			} else {
				graphics.applyPalette(tileColors);
			}
		}

		soundPlayer.setRetroMode(retroGfx);

	}

	public final void scrollCave(int deltaX, int deltaY) {
		cameraX += deltaX;
		cameraY += deltaY;
		// The camera may go at most half a screen past each cave edge, and stays one pixel under
		// the far limit.
		if (cameraX < -scaledScreenWidth / 2) {
			cameraX = -scaledScreenWidth / 2;
		} else if (cameraX >= caveWidth * scaledTileWidth - scaledScreenWidth / 2) {
			cameraX = caveWidth * scaledTileWidth - scaledScreenWidth / 2 - 1;
		}
		if (cameraY < -scaledScreenHeight / 2) {
			cameraY = -scaledScreenHeight / 2;
		} else if (cameraY >= caveHeight * scaledTileHeight - scaledScreenHeight / 2) {
			cameraY = caveHeight * scaledTileHeight - scaledScreenHeight / 2 - 1;
		}
	}

	public final void setCaveNum(int caveNum) {
		this.caveNum = caveNum;
	}

	public final void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public final void setGameMode(GameMode gameMode) {
		this.gameMode = gameMode;
	}

	/**
	 * The direction setters are exclusive: setting one clears the other three.
	 */
	public final void setKeyDown() {
		keyDown = true;
		keyUp = false;
		keyLeft = false;
		keyRight = false;
	}

	public final void setKeyLeft() {
		keyLeft = true;
		keyUp = false;
		keyRight = false;
		keyDown = false;
	}

	public final void setKeyPausePlay() {
		keyPausePlay = true;
	}

	public final void setKeyRight() {
		keyRight = true;
		keyUp = false;
		keyLeft = false;
		keyDown = false;
	}

	public final void setKeyUp() {
		keyUp = true;
		keyRight = false;
		keyLeft = false;
		keyDown = false;
	}

	public final void setKeyZoomMinus() {
		keyZoomMinus = true;
	}

	public final void setKeyZoomPlus() {
		keyZoomPlus = true;
	}

	public final void setPaused(boolean shouldPause) {

		resetKeys(true);

		if (shouldPause) {
			if (soundPlayer != null) {
				soundPlayer.stopAllSfx();
				soundPlayer.pauseMusic();
			}

			// A second pause, or a pause during the outro, must not overwrite oldSubState.
			if (SubState.PAUSED_MENU.equals(subState) || SubState.OUTRO_STORY.equals(subState)) {
				return;
			}

			oldSubState = subState;
			callback.setGameModel(cavePack);
			callback.load();
			setSubState(SubState.PAUSED_MENU);
		} else {
			// Unpausing outside the pause menu does nothing, so oldSubState is restored only once.
			if (!SubState.PAUSED_MENU.equals(subState)) {
				return;
			}

			setSubState(oldSubState);
			soundPlayer.resumeMusic();
			doZoom(0);

			setRockfordAnimation(null);
		}
	}

	public final void setRootView(View rootView) {
		this.gameView = rootView;
	}

	public final void setScreenSize(int width, int height) {
		// Scaled sizes depend on loaded bitmaps, so resizes are ignored until graphics are loaded.
		if (!graphics.isLoaded()) {
			return;
		}
		updateScaledSizes();
		resetCameraAfterOrientationChange();
		controlTypeChanged();
	}

	public final void setSubState(SubState subState) {
		this.subState = subState;
		callback.setSubState(subState);
		// Every substate change restarts both frame counters from zero.
		logicFrameCount = 0;
		frameCount = 0;
	}

	public final void setVibrator(Vibrator vibrator) {
		this.vibrator = vibrator;
	}

	public final void skipFrame() {
		++frameCount;
		++logicFrameCount;
	}

	public final void updateExploreModeLastScrollTimestamp() {
		exploreModeLastScrollTimestamp = SystemClock.elapsedRealtime();
	}
}
