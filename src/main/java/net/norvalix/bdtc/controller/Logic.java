package net.norvalix.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Vibrator;
import android.view.View;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.graphics.TileLayout;
import net.norvalix.bdtc.hints.HintPage;
import net.norvalix.bdtc.hints.Trigger;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.sound.SoundManager;

public final class Logic implements Serializable {

	public static final int SPACE = 0;
	public static final int BOULDER = 1;
	public static final int BRICK_WALL = 2;
	public static final int BUTTERFLY = 4;
	public static final int BUTTERFLY1 = 5;
	public static final int BUTTERFLY2 = 6;
	public static final int BUTTERFLY3 = 7;
	public static final int DIRT = 8;
	public static final int EXPLODE = 9;
	public static final int EXPLODE1 = 10;
	public static final int EXPLODE2 = 11;
	public static final int EXPLODE3 = 12;
	public static final int FIREFLY = 13;
	public static final int FIREFLY1 = 14;
	public static final int FIREFLY2 = 15;
	public static final int FIREFLY3 = 16;
	public static final int STEEL_WALL = 17;
	public static final int DIAMOND = 18;
	public static final int DIAMOND1 = 19;
	public static final int DIAMOND2 = 20;
	public static final int DIAMOND3 = 21;
	public static final int AMOEBA = 22;
	public static final int AMOEBA1 = 23;
	public static final int AMOEBA2 = 24;
	public static final int AMOEBA3 = 25;
	public static final int MAGIC_WALL = 26;
	public static final int MAGIC_WALL1 = 27;
	public static final int MAGIC_WALL2 = 28;
	public static final int MAGIC_WALL3 = 29;
	public static final int BOMB = 30;
	public static final int ITEM_BOMB = 31;
	public static final int ITEM_HAMMER = 32;
	public static final int ITEM_ROTATION = 33;
	public static final int OUTBOX = 34;
	public static final int OUTBOX1 = 35;
	public static final int OUTBOX2 = 36;
	public static final int H_EXPANDING_WALL = 37;
	public static final int H_EXPANDING_WALL1 = 38;
	public static final int V_EXPANDING_WALL = 39;
	public static final int V_EXPANDING_WALL1 = 40;
	public static final int STEEL_SPACE = 41;
	public static final int ROCKFORD = 42;
	public static final int SLIME = 43;
	public static final int NOTHING = 44;
	public static final int ROCKFORD_IMMORTAL = 45;

	public static final int TOTAL_TILES = 46;

	public static final int KEY_NONE = 0;
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int KEY_LEFT = 3;
	public static final int KEY_RIGHT = 4;

	public static final int INVENTORY_ITEM_KICK = 0;
	public static final int INVENTORY_ITEM_BOMB = 1;
	public static final int INVENTORY_ITEM_PUSH = 2;
	public static final int INVENTORY_ITEM_HAMMER = 3;
	public static final int INVENTORY_ITEM_ROTATION = 4;
	public static final int INVENTORY_ITEM_SELFDESTRUCT = 5;

	public static final double DEFAULT_ZOOM_FACTOR = 1.0;
	public static final double MIN_ZOOM_FACTOR = 0.75;
	public static final double MAX_ZOOM_FACTOR = 1.0;
	public static final double ZOOM_FACTOR_STEP = 0.015625;

	private static final long serialVersionUID = -8106533240443522013L;

	private static final int[] rockfordStandFrames = { 0, 1, 2, 3 };
	private static final int[] dirtTileTable = { 0, 1, 2, 3 };
	private static final int[] coordTable = { 0, 1, 2, 3 };
	private static final int[] delayTable = { 0, 1, 2, 3 };
	private static final int[] diamondTileTable = { 0, 1, 2, 3 };
	private static final int[] explosionSteps = { 0, 1, 2, 3 };
	private static final int[] amoebaGrowthTable = { 0, 1, 2, 3 };
	private static final int[] boulderSteps = { 0, 1, 2, 3 };
	private static final int[] diamondFrameTable = { 0, 1, 2, 3 };
	private static final int[] butterflyFrameTable = { 0, 1, 2, 3 };
	private static final int[] amoebaFrameTable = { 0, 1, 2, 3 };
	private static final int[] hammerDownAnim = { 0, 1, 2, 3 };
	private static final int[] caveCompleteFrames = { 0, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Vertical offsets in pixels for the cave-complete bounce; they rise to -15 at index 4 and
	 * return symmetrically over 8 frames.
	 */
	private static final int[] completeOffsets = { 0, -5, -10, -12, -15, -12, -10, -5 };
	private static final int[] firefly_frameTable = { 0, 1, 2, 3 };
	private static final int[] bombSteps = { 0, 1, 2, 3 };
	private static final int[] grabUpAnim = { 0, 1, 2, 3 };
	private static final int[] grabDownAnim = { 0, 1, 2, 3 };
	private static final int[] bonusFrames = { 1, 1, 2, 2, 1, 1, 0, 0 };
	private static final int[] idleAnimationFrames = { 0, 1, 2, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 2, 1, 0 };
	private static final int[] butterflyTileTable = { 0, 1, 2, 3, 2, 3, 2, 3, 2, 3,
			2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
			2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
			2, 1 };
	private static final int[] caveFallTable = { 0, 0, 1, 1, 2, 2, 1, 1 };
	/**
	 * Tiles left at 0 here have no animation cycle; only the base tile of each animated family
	 * gets an entry.
	 */
	public static final byte[] tableAnimationCount = new byte[TOTAL_TILES];

	static {
		tableAnimationCount[BUTTERFLY] = 4;
		tableAnimationCount[FIREFLY] = 4;
		tableAnimationCount[AMOEBA] = 4;
		tableAnimationCount[MAGIC_WALL] = 4;
		tableAnimationCount[V_EXPANDING_WALL] = 2;
		tableAnimationCount[H_EXPANDING_WALL] = 2;
	}

	/**
	 * Entries not set below stay false, so the walls, DIRT and the expanding-wall tiles are the
	 * only tile codes left unflagged.
	 */
	private static final boolean[] flagTable = new boolean[TOTAL_TILES];

	static {
		flagTable[SPACE] = true;
		flagTable[BOULDER] = true;
		flagTable[BUTTERFLY] = true;
		flagTable[BUTTERFLY1] = true;
		flagTable[BUTTERFLY2] = true;
		flagTable[BUTTERFLY3] = true;
		flagTable[EXPLODE] = true;
		flagTable[EXPLODE1] = true;
		flagTable[EXPLODE2] = true;
		flagTable[EXPLODE3] = true;
		flagTable[FIREFLY] = true;
		flagTable[FIREFLY1] = true;
		flagTable[FIREFLY2] = true;
		flagTable[FIREFLY3] = true;
		flagTable[DIAMOND] = true;
		flagTable[DIAMOND1] = true;
		flagTable[DIAMOND2] = true;
		flagTable[DIAMOND3] = true;
		flagTable[AMOEBA] = true;
		flagTable[AMOEBA1] = true;
		flagTable[AMOEBA2] = true;
		flagTable[AMOEBA3] = true;
		flagTable[BOMB] = true;
		flagTable[ITEM_BOMB] = true;
		flagTable[ITEM_HAMMER] = true;
		flagTable[ITEM_ROTATION] = true;
		flagTable[OUTBOX] = true;
		flagTable[OUTBOX1] = true;
		flagTable[OUTBOX2] = true;
		flagTable[STEEL_SPACE] = true;
		flagTable[ROCKFORD] = true;
		flagTable[SLIME] = true;
		flagTable[NOTHING] = true;
		flagTable[ROCKFORD_IMMORTAL] = true;
	}

	private static final byte[] birthSequenceDefault = new byte[] { STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE,
			STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, EXPLODE, EXPLODE1, EXPLODE2, ROCKFORD };
	private static final byte[] birthSequenceRetro = new byte[] { STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL,
			STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL,
			STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL,
			STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL,
			STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, EXPLODE, EXPLODE, EXPLODE3, EXPLODE3, ROCKFORD };
	public static final byte[] diamondSequence = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
	private static final byte[] bounceSequence = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1 };

	private static final int[] amoebaFlagTable = { 0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3 };
	/**
	 * Index 0 means no direction; 1 to 4 are up, right, down and left as cell offsets in a grid 40
	 * cells wide, so an offset of 40 is one row.
	 */
	private static final int[] amoebaDirOffsets = { 0, -40, 1, 40, -1 };
	/**
	 * One bit per entry, 1 << i for i = 0..15, matching the 16-bit short entries of dirtyTable.
	 */
	private static final int[] dirtyBitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768 };

	// running game objects
	private String cavePackId;
	private boolean retroGfx;
	/**
	 * caveAttributes is transient and is read from the cave pack in the constructor, so it is not
	 * restored by deserialization alone.
	 */
	private transient int[] caveAttributes;
	private boolean bonusCave;
	private boolean isSecretCave;
	private boolean secretCavePlayed;
	private int caveNumBeforeSecretCave;
	private int numLives;
	private int caveNum;
	private int caveWidth;
	private int caveHeight;
	private int caveTime;
	private int magicWallTime;
	private int slimePermeability;
	private int initialFill;
	private final int[] objFill = new int[4];
	private final int[] objProbability = new int[4];
	private int diamondsRequired;
	private int diamondValue;
	private int diamondExtraValue;
	private int maxAmoebas;
	private int amoebaSlowGrowthTime;
	private int difficulty;
	private int randomSeed;
	private int randomSeed1;
	private int randomSeed2;
	private int randomSeed3;
	private int randomSeed4;
	private int randomSeed5;
	private int random_seed_1;
	private int random_seed_2;
	private byte variation_random_seed_1;
	private byte variation_random_seed_2;
	private int variationSeed;
	private int backgroundCount;
	private int lastCaveTime;
	private int caveStartScore;
	private int numFramesSinceDiamondCollected;
	private long caveAnnouncementStartTime;
	private long caveAnnouncementEndTime;
	private String caveAnnouncementText;
	private transient Context context;
	private transient Controller callback;
	private transient Resources resources;
	private transient BitmapCache graphics;
	private transient SoundManager soundPlayer;
	private transient CavePackSource cavePack;
	private transient View view;
	private GameMode gameMode;
	private boolean gameCompleted;
	private int cameraX, cameraY, cameraTargetX, cameraTargetY;
	private transient Rect cameraRect = new Rect();
	private transient Rect caveRect = new Rect();
	private transient Rect clipRect = new Rect();
	private transient Rect bufferRect = new Rect();
	private transient Rect dpadRect = new Rect();
	private String[] flyingScoreValue = new String[16];
	private int[] flyingScoreStartX = new int[16];
	private int[] flyingScoreStartY = new int[16];
	private double flyingScoreTargetSize;
	private double[] flyingScoreStepX = new double[16];
	private double[] flyingScoreStepY = new double[16];
	private double[] flyingScoreX = new double[16];
	private double[] flyingScoreY = new double[16];
	private double[] flyingScoreSize = new double[16];
	private double[] flyingScoreSizeStep = new double[16];
	private final Random random = new Random();
	private boolean rockfordAlive;
	private int scaledTileWidth;
	private int scaledTileHeight;
	private int scaledScreenWidth;
	private int scaledScreenHeight;
	private int scaledDirtWidth;
	private int scaledDirtHeight;
	private int scaledRockfordWidth;
	private int scaledRockfordHeight;
	private transient long lastRealtime;
	/**
	 * 1600 cells equals 40 columns by 40 rows, the same row stride the direction offsets assume.
	 */
	private byte[] caveObjects = new byte[1600];
	private byte[] caveObjectsCopy = new byte[1600];
	private short[] caveFlags = new short[1600];
	private short[] caveFlagsCopy = new short[1600];
	private byte[] caveTriggers = new byte[1600];
	private byte[] caveTriggersCopy = new byte[1600];
	private boolean[] triggerActivated = new boolean[256];
	private short[] dirtyTable = new short[101];
	private SubState subState;
	private SubState oldSubState;
	private int score;
	private int countdown;
	private int gameTime;
	private int frameCount;
	private int rockfordX;
	private int rockfordY;
	private int haveDiamonds;
	private boolean magicWallActive;
	private int magicWallTile;
	private int lastAmoebaIndexThatCanGrow;
	private boolean recountAmoeba;
	private boolean recountSlime;
	private int amoebaCount;
	private int amoebaGrowCheckCount;
	private final short[] amoebaList = new short[368];
	private int slimeCount;
	private final short[] slimeList = new short[128];
	private int amoebaDir;
	private int rockfordDir;
	private boolean outboxActivated;
	private boolean rockfordMovingOnDirt;
	private boolean rockfordMoving;
	private boolean rockfordPushingWhileMoving;
	private int logicCount;
	private boolean gameOver;

	private int triggerActivatedIndex;

	private Trigger trigger;
	private int triggerPageIndex;
	private HintPage triggerPage;
	private long hintCanBeDismissedMinimumTimestamp;

	private int afterStep;
	private final List delayedRelativeTiles = new ArrayList<>();

	private int[] lastRockfordAnimation;
	private int[] rockfordAnimation;
	private int animationIndex;
	private int tileToDraw;

	private int outboxX;
	private int outboxY;
	private int maxOffset;

	private int inventoryIndex;
	private int selfDestructCountDown;
	private int logicFrameCount;
	private boolean playerPressedPushGrab;
	private boolean keyDown, keyUp, keyLeft, keyRight, keyZoomPlus, keyZoomMinus;
	private boolean keyPausePlay;

	private int logicIterationKillCount;
	private long rotationStartTime;
	private long rotationEndTime;
	private float rotationStartAngle;
	private float rotationTargetAngle;
	private int rotationDistanceX;
	private int rotationDistanceY;

	private boolean vibra;
	private transient Vibrator vibrator;

	private boolean wasMoveDown;
	private boolean hugeHeartActive;
	private double hugeHeartSize;
	private double hugeHeartX;
	private double hugeHeartY;
	private double hugeHeartTargetSize;
	private double hugeHeartStepX;
	private double hugeHeartStepY;
	private double hugeHeartStepSize;
	private int heartBlinkingCount;
	private int nextBonusLifeAt;
	private transient int retroFlashCount;
	private boolean exploreCaveMode;
	private boolean exploreCaveModeRequested;

	private long exploreModeLastScrollTimestamp;
	private boolean shouldClearKeyLeft;
	private boolean shouldClearKeyRight;

	private boolean shouldClearKeyDown;
	private boolean shouldClearKeyUp;
	private final int[] inventory = new int[6];
	private final boolean[] inventoryChanged = new boolean[6];
	private boolean moveLeftRight;
	private int selectedInventoryItemStartX;
	private int selectedInventoryItemStartY;

	private int selectedInventoryItemTargetX;
	private int selectedInventoryItemTargetY;
	private boolean inventoryOpening = false;
	private boolean inventoryClosing = false;
	private long nextIdleAnimationTimestamp;
	private double inventoryRotationTime;
	private transient Paint bgPaint;
	private transient Paint textPaint;
	private transient Paint shadowPaint;
	private transient Paint scorePaint;
	private transient Paint livesPaint;
	private transient Paint timePaint;
	private transient Paint diamondsPaint;
	private transient Paint announcementPaint;
	private transient Paint hintPaint;
	private transient Paint overlayPaint;
	private transient Paint bitmapPaint;
	private transient boolean viewReady;
	private transient int drawCount;

	private boolean caveCompleted;
	private int spaceAbstractShitX = -1;
	private int spaceAbstractShitY = -1;
	private int spaceAbstractShitFrameIndex = 0;
	private long nextSpaceAbstractShitAllowedTime;
	private final int[] collectedInventoryItemType = new int[16];
	private final double[] collectedInventoryItemX = new double[16];
	private final double[] collectedInventoryItemY = new double[16];
	private double collectedInventoryItemStepX;
	private double collectedInventoryItemStepY;
	private int caveMaskedIndex;
	private short[] caveMaskedOrder;
	private boolean caveMasked;
	private boolean[] caveMaskedArray;
	private int caveMaskedArrayWidth;
	private int caveMaskedArrayHeight;

	/**
	 * pack must not be null: its id, premium flag and special flags are read here and stored for
	 * serialization.
	 */
	public Logic(Context androidContext, Controller callback, Resources resources, BitmapCache graphics, SoundManager soundPlayer, CavePackSource pack) {
		this.context = androidContext;
		this.callback = callback;
		this.resources = resources;
		this.graphics = graphics;
		this.soundPlayer = soundPlayer;
		this.cavePack = pack;
		cavePackId = pack.getHexId();
		// The retro graphics setting is taken from the pack's premium flag and decides between the
		// flash and the flying heart in checkBonusLife.
		retroGfx = pack.isPremium();
		caveAttributes = pack.getSpecialFlags();
	}

	private void scheduleNextBonusLife() {
		int bonusLifeAt = cavePack.getCost();
		// Rounds the score down to a multiple of the step and adds one step, so the threshold is
		// always strictly above the current score. Example: step 500, score 1234 gives 1234 / 500
		// * 500 + 500 = 1500. A step of 0 from getCost() would throw ArithmeticException.
		nextBonusLifeAt = score / bonusLifeAt * bonusLifeAt + bonusLifeAt;
	}

	private void checkBonusLife() {
		// Only one bonus is granted per call even if the score jumped past several thresholds; the
		// rescheduling below then skips straight to the next multiple above the new score.
		if (score >= nextBonusLifeAt) {
			// Lives are capped at 9; at the cap the bonus is paid as points equal to the step
			// instead.
			if (numLives < 9) {
				++numLives;
				heartBlinkingCount = 24;
			} else {
				// Adding points here raises the score before scheduleNextBonusLife runs, so the
				// next threshold is computed from the boosted score.
				score += cavePack.getCost();
			}

			// The lives statistic is updated on both branches, so it records the count after any
			// increment.
			if (numLives > BDTC.stats.get("max.lives")) {
				BDTC.stats.set("max.lives", numLives);
			}

			// Retro graphics get a screen flash instead of the flying heart, and no sound is
			// requested on that path.
			if (retroGfx) {
				retroFlashCount = 64;
			} else {
				TileLayout tabs = graphics.getScreenSize();
				hugeHeartActive = true;
				hugeHeartSize = 1.0;
				hugeHeartX = tabs.getWidth() / 2.0;
				hugeHeartY = tabs.getHeight() / 2.0;
				Rect delta = tabs.getFirstIconRect();
				// The heart flies from screen centre to the centre of the first icon rectangle.
				double targetX = delta.left + (delta.right - delta.left) / 2.0;
				double targetY = delta.top + (delta.bottom - delta.top) / 2.0;
				// Target scale is the icon width divided by the heart bitmap width, so at the end
				// the heart is drawn at icon size. Example: a 48-pixel icon and a 192-pixel bitmap
				// give 0.25.
				hugeHeartTargetSize = (double) (delta.right - delta.left) / (double) graphics.getHugeHeart().getWidth();
				// Position and size steps all divide by 16, so the heart reaches its target after
				// 16 equal steps if each step is applied once per update.
				hugeHeartStepX = (targetX - hugeHeartX) / 16.0;
				hugeHeartStepY = (targetY - hugeHeartY) / 16.0;
				hugeHeartStepSize = (hugeHeartTargetSize - hugeHeartSize) / 16.0;
				soundPlayer.requestSfx(12);
			}

			// Rescheduling happens only after a threshold was crossed, so calling this method when
			// the score is below nextBonusLifeAt changes nothing.
			scheduleNextBonusLife();
		}
	}

	private void findAmoebas() {
		// Resetting both counters and clearing recountAmoeba here means a later recount request is
		// satisfied by a single full rescan of caveObjects.
		amoebaCount = 0;
		amoebaGrowCheckCount = 0;
		recountAmoeba = false;

		// Index 41 is the first cell scanned; with the 40-wide row stride used in amoebaDirOffsets
		// this skips the top row and the first cell of the second row, so only cells from 41 up to
		// maxOffset (exclusive) can be collected into amoebaList.
		for (int i = 41; i < maxOffset; i++) {
			if (AMOEBA == caveObjects[i]) {
				// amoebaList holds 368 entries, so this loop relies on a cave never having more
				// than 368 AMOEBA cells in the scanned range; a 369th would throw
				// ArrayIndexOutOfBoundsException.
				amoebaList[amoebaCount++] = (short) i;
			}
		}

		if (amoebaCount > 0) {
			// nextInt() can be negative, so the remainder lies in -(amoebaCount-1)..amoebaCount-1
			// and Math.abs folds it into 0..amoebaCount-1, a valid index into the filled part of
			// amoebaList. Example: nextInt() = -17, amoebaCount = 5 gives -17 % 5 = -2, abs gives
			// 2.
			lastAmoebaIndexThatCanGrow = Math.abs(random.nextInt() % amoebaCount);
		} else {
			// With no amoebas the index is set to 0 so it never points past an empty list.
			lastAmoebaIndexThatCanGrow = 0;
		}
	}

}
