/*
 * Runs one play session of a tile-based cave game. restartCave reads a cave from the pack's raw
 * bytes and fills its unset cells from a seeded generator. doLogic then drives the sub-state
 * machine (UNCOVER, BIRTH, GAMEPLAY, AFTERCAVE, COVER and the paused or outro states) and calls
 * updateFrame, which reads the keys, moves Rockford and on every fourth frame calls advanceFrame
 * for falling objects, enemies, explosions, amoeba and slime. doDraw renders through drawScene and
 * drawOverlay and advances the frame counters. All of these share the flat 40-stride arrays
 * caveObjects, caveFlags and caveTriggers, with dirtyTable choosing the cells advanceFrame visits;
 * saveGame serializes the whole object, and postDeserializationInit must follow loadGame to
 * rebuild its transient parts.
 */
package net.norvalix.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Region;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.constants.Constants;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.graphics.TileLayout;
import net.norvalix.bdtc.hints.Align;
import net.norvalix.bdtc.hints.BalloonHint;
import net.norvalix.bdtc.hints.HintPage;
import net.norvalix.bdtc.hints.Trigger;
import net.norvalix.bdtc.model.ControlType;
import net.norvalix.bdtc.model.DelayedRelativeTile;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.model.TileSprite;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.stats.StatsManager;
import net.norvalix.bdtc.storage.CipherStreams;

/**
 * Game logic & rendering.
 * <p>
 * Game logic for one cave. Cells live in flat arrays 40 cells wide, so a row step is 40 and a cell
 * at column x, row y has offset 40 * y + x. 1600 cells make 40 rows. Each dirtyTable entry covers
 * 16 cells, so 100 blocks cover the cave.
 * <p>
 * Game state and per-frame rules for one play session. Fields not marked transient are serialized
 * with the saved game; transient ones (sound, graphics, context, rects, callback) must be set up
 * again after a load, by postDeserializationInit.
 */
public final class Logic implements Serializable {

	/**
	 * Object codes held in caveObjects. The numbered variants of BUTTERFLY, FIREFLY, AMOEBA and
	 * the expanding walls are produced only at draw time, by adding (logicFrameCount >> 2) modulo
	 * tableAnimationCount to the stored base code, so advanceFrame and the move rules test base
	 * codes only. EXPLODE to EXPLODE3, by contrast, are real stored stages: advanceFrame
	 * increments the code once per logic step until EXPLODE3 resolves to SPACE or DIAMOND.
	 */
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

	/**
	 * Size of the per-code tables tableAnimationCount and flagTable; drawTile logs and skips any
	 * code outside 0 to TOTAL_TILES - 1, and drawScene logs such codes instead of indexing
	 * flagTable with them.
	 */
	public static final int TOTAL_TILES = 46;

	/**
	 * Key codes returned by getVirtualKey and getVirtualDpadKey, with 0 for a touch that hits no
	 * key. Their order differs from the MOVE_ direction constants, where 2 is right and 4 is left.
	 */
	public static final int KEY_NONE = 0;
	public static final int KEY_UP = 1;
	public static final int KEY_DOWN = 2;
	public static final int KEY_LEFT = 3;
	public static final int KEY_RIGHT = 4;

	/**
	 * Slot indices into inventory and inventoryChanged and the values of inventoryIndex; they
	 * match the private INV_ constants. restartCave fills slots 0, 2 and 5 (kick, push, self
	 * destruct) with Integer.MAX_VALUE, so only bombs, hammers and rotations are really counted.
	 */
	public static final int INVENTORY_ITEM_KICK = 0;
	public static final int INVENTORY_ITEM_BOMB = 1;
	public static final int INVENTORY_ITEM_PUSH = 2;
	public static final int INVENTORY_ITEM_HAMMER = 3;
	public static final int INVENTORY_ITEM_ROTATION = 4;
	public static final int INVENTORY_ITEM_SELFDESTRUCT = 5;

	/**
	 * Zoom range kept by doZoom, which clamps with the literals 0.75 and 1.0; explore mode changes
	 * the factor by 1/64 per frame, the same as ZOOM_FACTOR_STEP. The factor itself is stored in
	 * Options, not in this object.
	 */
	public static final double DEFAULT_ZOOM_FACTOR = 1.0;
	public static final double MIN_ZOOM_FACTOR = 0.75;
	public static final double MAX_ZOOM_FACTOR = 1.0;
	public static final double ZOOM_FACTOR_STEP = 0.015625;

	/**
	 * Saves written with a different value fail to deserialize, and loadGame then returns null.
	 */
	private static final long serialVersionUID = -8106533240443522013L;

	// rockford animations
	private static final int[] walkLeftFrames = { 0, 1, 2, 3 };
	/**
	 * Rockford animations are told apart by array identity: drawScene and updateFrame compare
	 * rockfordAnimation with == against these fields to choose the bitmap and the end-of-animation
	 * behaviour, so arrays with equal contents still mean different animations. Each entry is the
	 * frame row drawn, and animationIndex steps through the array once per updateFrame call.
	 */
	private static final int[] walkRightFrames = { 0, 1, 2, 3 };
	private static final int[] walkUpFrames = { 0, 1, 2, 3 };
	private static final int[] walkDownFrames = { 0, 1, 2, 3 };
	private static final int[] diamondTileTable = { 0, 1, 2, 3 };
	private static final int[] pushRightFrames = { 0, 1, 2, 3 };
	private static final int[] kickLeftFrames = { 0, 1, 2, 3 };
	private static final int[] kickRightFrames = { 0, 1, 2, 3 };
	private static final int[] hammerRightFrames = { 0, 1, 2, 3 };
	private static final int[] hammerLeftFrames = { 0, 1, 2, 3 };
	private static final int[] hammerUpFrames = { 0, 1, 2, 3 };
	private static final int[] hammerDownAnim = { 0, 1, 2, 3 };
	private static final int[] caveCompleteFrames = { 0, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Extra vertical pixel offsets applied to Rockford's sprite while caveCompleteFrames plays
	 * with non-retro graphics, indexed by the same animationIndex; negative values lift the
	 * sprite, giving a hop that peaks 15 pixels up at index 4. The offsets are not scaled by the
	 * zoom factor.
	 */
	private static final int[] completeOffsets = { 0, -5, -10, -12, -15, -12, -10, -5 };
	private static final int[] pushLeftFrames = { 0, 1, 2, 3 };
	private static final int[] grabLeftFrames = { 0, 1, 2, 3 };
	private static final int[] grabRightFrames = { 0, 1, 2, 3 };
	private static final int[] grabUpFrames = { 0, 1, 2, 3 };
	/**
	 * Idle animations: isIdleAnimation treats bonusFrames, butterflyTileTable, caveFallTable and
	 * idleAnimationFrames as idle, which lets the player start moving in the middle of them, and
	 * updateIdleAnimation decides when each one ends.
	 */
	private static final int[] bonusFrames = { 1, 1, 2, 2, 1, 1, 0, 0 };
	/**
	 * 64 entries holding frame 3 in 58 of them, between a short 0-1-2 lead-in and a 2-1-0
	 * lead-out, so this idle pose lasts far longer than the four-frame animations.
	 */
	private static final int[] idleAnimationFrames = { 0, 1, 2, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 3, 3, 3, 3, 3, 3, 3, 3, 3,
			3, 2, 1, 0 };
	/**
	 * Used only as a Rockford idle animation, drawn from getButterflyTileImage;
	 * updateIdleAnimation never chooses it with retro graphics. It plays 0 to 3, then alternates 2
	 * and 3, and ends on 1.
	 */
	private static final int[] butterflyTileTable = { 0, 1, 2, 3, 2, 3, 2, 3, 2, 3,
			2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
			2, 3, 2, 3, 2, 3, 2, 3, 2, 3,
			2, 1 };
	/**
	 * Idle animation that updateIdleAnimation lets end only one time in sixteen at each wrap, so
	 * it tends to repeat.
	 */
	private static final int[] caveFallTable = { 0, 0, 1, 1, 2, 2, 1, 1 };
	/**
	 * Number of draw-time frame codes following each base code; 0 means the code is drawn as
	 * stored. drawScene computes obj + (logicFrameCount >> 2) % count, one frame per logic step,
	 * so a butterfly at logicFrameCount 22 draws 4 + 5 % 4 = 5. The MAGIC_WALL entry is not
	 * reached, because drawScene handles MAGIC_WALL in its own case.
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
	 * Codes drawn with see-through pixels: drawScene paints a space tile or the flash colour under
	 * each of these cells before the objects, while brick, steel, dirt, magic and expanding walls
	 * are opaque and get no backing.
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

	/**
	 * Tiles shown in Rockford's cell during BIRTH, indexed by logicFrameCount modulo the length
	 * (18 entries here, 41 in the retro table). While the camera still moves, doLogic masks
	 * logicFrameCount to its low two bits, holding the sequence in its first four entries; the
	 * final ROCKFORD entry, reached with the camera in place, starts gameplay.
	 */
	private static final byte[] birthSequenceDefault = new byte[] { STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE,
			STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, EXPLODE, EXPLODE1, EXPLODE2, ROCKFORD };
	private static final byte[] birthSequenceRetro = new byte[] { STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL,
			STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL,
			STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL,
			STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL,
			STEEL_SPACE, STEEL_SPACE, STEEL_WALL, STEEL_WALL, EXPLODE, EXPLODE, EXPLODE3, EXPLODE3, ROCKFORD };
	/**
	 * Frame rows for diamonds. drawTile picks (frameCount + x + 7 * y) % 8 from the cell's
	 * coordinates, so neighbouring diamonds sparkle out of step; frameCount 10 at column 2, row 1
	 * gives 19 % 8 = 3.
	 */
	public static final byte[] diamondSequence = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7 };
	/**
	 * Ping-pong frame order 0 to 7 and back over 14 entries, used for the opened outbox with
	 * frameCount modulo 14 so the animation reverses instead of jumping from 7 to 0.
	 */
	private static final byte[] bounceSequence = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 6, 5, 4, 3, 2, 1 };

	/**
	 * Weights for the variant drawn on a newly grown amoeba cell: growAmoeba stores a random entry
	 * in flag bits 10 to 13, and drawTile maps 1, 2 and 3 to the three alternate amoeba bitmaps.
	 * Of the 16 entries five are 0, one is 1, five are 2 and five are 3.
	 */
	private static final int[] amoebaFlagTable = { 0, 0, 0, 0, 0, 1, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3 };
	/**
	 * Cell offsets indexed by direction 1 up (-40), 2 right (+1), 3 down (+40), 4 left (-1),
	 * matching the direction bits in caveFlags and the MOVE_ constants; index 0 yields the cell
	 * itself. Amoeba growth and butterfly and firefly movement use it, so the 40-cell stride is
	 * built in here.
	 */
	private static final int[] amoebaDirOffsets = { 0, -40, 1, 40, -1 };
	/**
	 * Bit for each of the 16 cells of a dirtyTable block, selected by pos & 15 while pos >> 4
	 * picks the block; cell 37 is bit 5 (value 32) of block 2.
	 */
	private static final int[] dirtyBitMasks = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768 };

	// running game objects
	private String cavePackId;
	/**
	 * Taken from pack.isPremium() in the constructor and not assigned anywhere else in this class.
	 * Besides choosing the retro bitmaps it changes rules: pushing succeeds only one time in four,
	 * kick, bomb, hammer and rotation slots start at zero, dirt never shows its disappearing
	 * frames, and the retro birth sequence and palette are used.
	 */
	private boolean retroGfx;
	/**
	 * Per-cave special flag read at index caveNum - 1: 1 marks the secret cave, 2 a bonus cave and
	 * 0 an ordinary one, where running out of lives ends the game. Transient, so
	 * postDeserializationInit fetches it again from the pack.
	 */
	private transient int[] caveAttributes;
	private boolean bonusCave;
	private boolean isSecretCave;
	private boolean secretCavePlayed;
	/**
	 * Cave to return to after the secret cave, which is played as number cavePack.getCount() + 1
	 * outside the pack's normal order.
	 */
	private int caveNumBeforeSecretCave;
	/**
	 * A life is taken when Rockford is born and given back when the cave is completed or a secret
	 * or bonus cave ends; checkBonusLife caps the count at 9.
	 */
	private int numLives;
	// global cave counters
	// game cave to load
	private int caveNum;
	// cave dimensions
	private int caveWidth;
	private int caveHeight;
	/**
	 * Seconds allowed for the cave at the chosen difficulty; ZEN mode replaces it with
	 * Integer.MAX_VALUE so time never runs out. Remaining time is caveTime - gameTime.
	 */
	private int caveTime;
	/**
	 * Seconds the magic wall stays active once something falls on it; advanceFrame decrements it
	 * on every eighth logic step while the wall is active, and once it is used up the wall
	 * swallows falling objects.
	 */
	private int magicWallTime;
	/**
	 * Mask tested against random_seed_1 for each slime cell on each logic step; an object passes
	 * only when the AND is zero, so 0 lets objects through every step and more set bits make
	 * passing rarer.
	 */
	private int slimePermeability;
	/**
	 * Default object for cells the cave data leaves unset (-1); fillCaveRange replaces it with
	 * objFill[i] for each i whose objProbability[i] exceeds the generator byte, so the last
	 * matching pair wins.
	 */
	private int initialFill;
	private final int[] objFill = new int[4];
	private final int[] objProbability = new int[4];
	private int diamondsRequired;
	private int diamondValue;
	private int diamondExtraValue;
	private int maxAmoebas;
	private int amoebaSlowGrowthTime;
	private int difficulty;
	/**
	 * Seed for random_seed_2 at the chosen difficulty, picked from randomSeed1 to randomSeed5; the
	 * same seed always rebuilds the same random fill.
	 */
	private int randomSeed;
	private int randomSeed1;
	private int randomSeed2;
	private int randomSeed3;
	private int randomSeed4;
	private int randomSeed5;
	/**
	 * State of the cave-fill generator advanced by stepRandomSeed. Filling steps it once per cell
	 * and slime once per slime cell each logic step, so both draw from one sequence.
	 */
	private int random_seed_1;
	private int random_seed_2;
	/**
	 * Second generator of the same kind, seeded from variationSeed, which fillCaveRange steps
	 * alongside the first to choose graphical variants of filled cells.
	 */
	private byte variation_random_seed_1;
	private byte variation_random_seed_2;
	/**
	 * Zero turns off the seeded variant choice in fillCaveRange.
	 */
	private int variationSeed;
	/**
	 * Flash level set to 4 when the outbox opens; drawScene paints see-through cells grey at 64
	 * times this level, capped at 255, so 4 gives white and 2 mid grey, and doLogic decrements it
	 * each frame.
	 */
	private int backgroundCount;
	/**
	 * Last remaining-time second passed to onCountdownTick, so each second under ten ticks once;
	 * -1 after restartCave.
	 */
	private int lastCaveTime;
	/**
	 * Score at the start of the cave, subtracted to record per-cave scores in the stats.
	 */
	private int caveStartScore;
	/**
	 * Counts draws since the last diamond; drawOverlay shows the HUD diamond in its shadow rect
	 * for the first two draws after a pickup.
	 */
	private int numFramesSinceDiamondCollected;
	/**
	 * Window in elapsedRealtime milliseconds during which drawOverlay fades the cave title in and
	 * out.
	 */
	private long caveAnnouncementStartTime;
	private long caveAnnouncementEndTime;
	private String caveAnnouncementText;
	/**
	 * Collaborators supplied by the constructor or postDeserializationInit; transient, so a loaded
	 * game has none until that call.
	 */
	private transient Context context;
	private transient Controller callback;
	// resources
	private transient Resources resources;
	// bit tiles
	private transient BitmapCache graphics;
	private transient SoundManager soundPlayer;
	private transient CavePackSource cavePack;
	private transient View view;
	/**
	 * CLASSIC counts time and shows the after-cave tally; ZEN gives unlimited time and moves
	 * straight on to the next cave.
	 */
	private GameMode gameMode;
	/**
	 * Set when the pack's last cave is finished; it stops the HUD lives from blinking and lets the
	 * tally turn leftover lives into points.
	 */
	private boolean gameCompleted;
	// scaled fields
	private int cameraX, cameraY, cameraTargetX, cameraTargetY;
	/**
	 * Virtual key areas in view pixels, laid out by controlTypeChanged; transient, so
	 * postDeserializationInit creates them again.
	 */
	private transient Rect keyUpRect = new Rect();
	private transient Rect keyDownRect = new Rect();
	private transient Rect keyLeftRect = new Rect();
	private transient Rect keyRightRect = new Rect();
	private transient Rect dpadRect = new Rect();
	/**
	 * Up to 16 score labels flying from mid-screen to the score display; a null value marks a free
	 * slot. drawFlyingScores moves each by its step per draw and adds the value to score on
	 * arrival.
	 */
	private String[] flyingScoreValue = new String[16];
	private int[] flyingScoreStartX = new int[16];
	private int[] flyingScoreStartY = new int[16];
	/**
	 * Text size the flying labels shrink or grow towards, taken from the info paint in init.
	 */
	private double flyingScoreTargetSize;
	private double[] flyingScoreStepX = new double[16];
	private double[] flyingScoreStepY = new double[16];
	private double[] flyingScoreX = new double[16];
	private double[] flyingScoreY = new double[16];
	private double[] flyingScoreSize = new double[16];
	private double[] flyingScoreSizeStep = new double[16];
	/**
	 * Java generator for visual choices, amoeba placement and growth, the mask order and the retro
	 * push chance; the reproducible cave fill uses stepRandomSeed instead.
	 */
	private final Random random = new Random();
	/**
	 * False once Rockford's cell no longer holds his code, or after commitSuicide; while false,
	 * playSoundIfAlive and playSound drop unforced sounds.
	 */
	private boolean rockfordAlive;
	/**
	 * Tile, dirt, Rockford and screen sizes in pixels after zooming, recomputed by
	 * updateScaledSizes; the screen values are the view size divided by the zoom, so they measure
	 * the cave area the view shows.
	 */
	private int scaledTileWidth;
	private int scaledTileHeight;
	private int scaledScreenWidth;
	private int scaledScreenHeight;
	private int scaledDirtWidth;
	private int scaledDirtHeight;
	private int scaledRockfordWidth;
	private int scaledRockfordHeight;
	/**
	 * Time of Rockford's last move; doLogic lets the screen turn off after 300000 ms (five
	 * minutes) without one.
	 */
	private transient long lastRealtime;
	// game cave objects
	/**
	 * Object code per cell. The meaning of the low bits of the matching caveFlags entry depends on
	 * the object stored here.
	 * <p>
	 * The cave is stored row by row with a fixed stride of 40, so cell (x, y) is at y * 40 + x and
	 * 1600 cells hold 40 rows of 40; every scan here relies on that stride, not on caveWidth.
	 */
	private byte[] caveObjects = new byte[1600];
	/**
	 * Spare buffers: rotateCave writes the turned cave into these and then swaps them with the
	 * live arrays, so after a rotation each name holds the other's former array.
	 */
	private byte[] caveObjectsCopy = new byte[1600];
	/**
	 * Bit layout of each cell's flags: bits 0 to 3 direction (1 up, 2 right, 3 down, 4 left), 0x10
	 * already processed in this logic step, 0x20 falling, 0x40 explosion leaves a diamond, 0x80
	 * explosion came from a bomb and spreads again, 0x100 moved in this step and drawn sliding,
	 * 0x200 kicked sideways, bits 10 to 13 (0x3c00) tile variant. advanceFrame clears 0x10 and
	 * 0x100 on the interior cells before each scan.
	 */
	private short[] caveFlags = new short[1600];
	private short[] caveFlagsCopy = new short[1600];
	// cave triggers
	private byte[] caveTriggers = new byte[1600];
	private byte[] caveTriggersCopy = new byte[1600];
	/**
	 * Triggers already fired in this cave, indexed by the trigger byte; checkTrigger only accepts
	 * positive bytes, so entries 1 to 127 are used. restartCave clears them.
	 */
	private boolean[] triggerActivated = new boolean[256];
	/**
	 * One bit mask per 16-cell block. A cell is only looked at when its bit, picked through
	 * dirtyBitMasks, is set in its block's entry.
	 */
	// one dirty bit per cave position
	private short[] dirtyTable = new short[101];
	private SubState subState;
	private SubState oldSubState; // substate to return to after the pause menu
	private int score;
	/**
	 * Frames to wait before leaving the cave: 32 after the exit is reached, 48 after death or when
	 * time runs out; when it reaches zero updateFrame switches to AFTERCAVE or COVER. In AFTERCAVE
	 * it instead times the pause after the tally.
	 */
	private int countdown;
	/**
	 * Seconds used in this cave, capped at caveTime; advanced by advanceFrame and pushed towards
	 * caveTime by the AFTERCAVE tally.
	 */
	private int gameTime;
	// other state variables
	private int frameCount;
	// rockford x and y
	private int rockfordX;
	private int rockfordY;
	/**
	 * Reaching diamondsRequired exactly opens the outbox; later diamonds score diamondExtraValue.
	 */
	private int haveDiamonds;
	private boolean magicWallActive;
	/**
	 * Code drawn in place of MAGIC_WALL: the magic wall looks like brick wall until it is
	 * activated.
	 */
	private int magicWallTile;
	/**
	 * Round-robin cursor into amoebaList: the growth check and growAmoeba both start from it, so
	 * growth is spread over the amoeba instead of always starting at its first cell.
	 */
	private int lastAmoebaIndexThatCanGrow;
	/**
	 * Set when an explosion or rotation may have changed amoeba cells; advanceFrame then rebuilds
	 * amoebaList by scanning before it tries to grow.
	 */
	private boolean recountAmoeba;
	private boolean recountSlime;
	private int amoebaCount;
	private int amoebaGrowCheckCount;
	/**
	 * Cell indices of amoeba cells, at most 368; growth appends new cells and findAmoebas rebuilds
	 * the list from the cave.
	 */
	private final short[] amoebaList = new short[368];
	private int slimeCount;
	private final short[] slimeList = new short[128];
	/**
	 * Direction tried by the next growAmoeba call, cycling 1, 2, 3, 4, so four consecutive calls
	 * on one cell try all its neighbours.
	 */
	private int amoebaDir;
	/**
	 * Rockford's current direction as a MOVE_ value; turning to a different non-zero direction
	 * deselects the inventory item.
	 */
	private int rockfordDir;
	private boolean outboxActivated;
	/**
	 * Rockford is stepping into dirt, so drawScene draws that dirt under him with its disappearing
	 * frames until the step ends.
	 */
	private boolean rockfordMovingOnDirt;
	/**
	 * Rockford is between cells; drawScene and updateCameraPosition shift him back towards his old
	 * cell by (3 - logic phase) quarters of a tile.
	 */
	private boolean rockfordMoving;
	/**
	 * Set after a push in this step, which lets the next step begin before the current animation
	 * finishes.
	 */
	private boolean rockfordPushingWhileMoving;
	/**
	 * advanceFrame calls made in time mode; every eighth adds a second, and odd values let
	 * expanding walls grow.
	 */
	private int logicCount;
	// flags
	private boolean gameOver;

	/**
	 * Trigger recorded by checkTrigger and waiting for doLogic, which opens its hint on the next
	 * logic phase 3; 0 when none.
	 */
	private int triggerActivatedIndex;

	// hints
	private transient Trigger trigger;
	/**
	 * Page of the open trigger now shown; -1 before the first, so showNextHint's pre-increment
	 * starts at page 0.
	 */
	private int triggerPageIndex;
	private transient HintPage triggerPage;
	/**
	 * While a hint shows, keys are ignored until this time; doLogic then clears the keys and sets
	 * it to 0, after which any direction key turns the page.
	 */
	private long hintCanBeDismissedMinimumTimestamp;

	/**
	 * Seconds moved from the clock to the score in each AFTERCAVE step; it grows every fourth
	 * frame, so long tallies speed up.
	 */
	private int afterStep;
	/**
	 * Tile substitutions from the cave data (variant 7 and later), applied after filling: every
	 * cell holding the existing code sets a cell at the given offset to the new code.
	 */
	private final List<DelayedRelativeTile> delayedRelativeTiles = new ArrayList<>();

	/**
	 * Previous animation, kept by setRockfordAnimation so updateIdleAnimation avoids running the
	 * same idle animation twice in a row.
	 */
	private int[] lastRockfordAnimation;
	private int[] rockfordAnimation;
	/**
	 * Index into rockfordAnimation, -1 when no animation runs; updateFrame advances it and wraps
	 * it to 0, which ends most animations.
	 */
	private int animationIndex;
	/**
	 * Birth tile for this frame, passed to drawScene as forceFrame during BIRTH.
	 */
	private int tileToDraw;

	/**
	 * Cell of the outbox found by findOutbox; Rockford standing on it completes the cave.
	 */
	private int outboxX;
	private int outboxY;
	/**
	 * End bound for cell scans, (caveHeight - 1) * 40 - 1: the last cell of the row above the
	 * bottom row, 839 for a 22-row cave. Loops run below it, so the bottom row and that cell are
	 * never processed.
	 */
	private int maxOffset;

	// inventory
	private int inventoryIndex;
	/**
	 * Counts down from 3 once every 16 logic frames while self destruct is selected; going below
	 * zero calls commitSuicide, about 64 frames after selection.
	 */
	private int selfDestructCountDown;
	private int logicFrameCount;
	/**
	 * The player chose push/grab from the wheel, so direction keys grab or push instead of
	 * walking.
	 */
	private boolean playerPressedPushGrab;
	// control keys
	private boolean keyDown, keyUp, keyLeft, keyRight, keyZoomPlus, keyZoomMinus;
	private boolean keyPausePlay;

	/**
	 * Enemies killed during the current advanceFrame call, for the most-killed-at-once stat.
	 */
	private int logicIterationKillCount;
	/**
	 * Rotation animation in elapsedRealtime milliseconds; equal start and end times mean no
	 * rotation, and the cave data is turned only when the angle reaches its target.
	 */
	private long rotationStartTime;
	private long rotationEndTime;
	private float rotationStartAngle;
	private float rotationTargetAngle;
	private int rotationDistanceX;
	private int rotationDistanceY;

	/**
	 * Set by explodeAt during a logic step; doLogic then vibrates once for 200 ms if enabled.
	 */
	private boolean vibra;
	private transient Vibrator vibrator;

	/**
	 * Last move went down; with a left or right key held at the next step, an object landing on
	 * Rockford is kept falling instead of exploding, giving him a chance to step aside.
	 */
	private boolean wasMoveDown;
	// huge hearts
	private boolean hugeHeartActive;
	private double hugeHeartSize;
	private double hugeHeartX;
	private double hugeHeartY;
	private double hugeHeartTargetSize;
	private double hugeHeartStepX;
	private double hugeHeartStepY;
	private double hugeHeartStepSize;
	// flags for heart icon blinking
	private int heartBlinkingCount;
	/**
	 * Score at which the next bonus life is due; 0 means not scheduled, and updateScore then
	 * schedules instead of granting.
	 */
	private int nextBonusLifeAt;
	/**
	 * Frames of the retro bonus-life flash, during which space is drawn with the dashes bitmap.
	 */
	private transient int retroFlashCount;
	/**
	 * Explore mode freezes play and lets the player scroll and zoom; a request set by the pause
	 * button is granted on the next frame whose logic phase is 3.
	 */
	private boolean exploreCaveMode;
	private boolean exploreCaveModeRequested;

	/**
	 * When the wheel was last scrolled or zoomed; for one second afterwards drawOverlay draws the
	 * wheel faint.
	 */
	private long exploreModeLastScrollTimestamp;
	/**
	 * Deferred key releases: a released key stays pressed until the next logic step reads it, or
	 * an intermediate frame while Rockford moves, so a short tap still moves one cell.
	 */
	private boolean shouldClearKeyLeft;
	private boolean shouldClearKeyRight;

	private boolean shouldClearKeyDown;
	private boolean shouldClearKeyUp;
	/**
	 * Item counts per slot; inventoryChanged makes a slot blink on the wheel after a pickup until
	 * the wheel closes.
	 */
	private final int[] inventory = new int[6];
	private final boolean[] inventoryChanged = new boolean[6];
	/**
	 * Left or right held at the start of the logic step, used by the rule for objects landing on
	 * Rockford.
	 */
	private boolean moveLeftRight;
	/**
	 * Screen corners between which the chosen item flies from its wheel slot to the centre while
	 * the wheel closes.
	 */
	private int selectedInventoryItemStartX;
	private int selectedInventoryItemStartY;

	private int selectedInventoryItemTargetX;
	private int selectedInventoryItemTargetY;
	/**
	 * Wheel animation flags; inventoryRotationTime runs from 0 (closed) to 1 (open) and scales the
	 * slot positions.
	 */
	private boolean inventoryOpening = false;
	private boolean inventoryClosing = false;
	/**
	 * Time after which an idle animation may start; setRockfordAnimation sets it five seconds
	 * ahead in non-retro mode whenever it is called while no animation runs.
	 */
	private long nextIdleAnimationTimestamp;
	private double inventoryRotationTime;
	private transient Paint redLinePaint;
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

	/**
	 * Set when Rockford reaches or grabs the open outbox; it stops movement and starts the
	 * completion animation and countdown.
	 */
	private boolean caveCompleted;
	/**
	 * Cell playing the space sparkle, -1 when none; the frame index walks through the sparkle
	 * bitmap, and the next sparkle waits at least 2000 ms.
	 */
	private int spaceAbstractShitX = -1;
	private int spaceAbstractShitY = -1;
	private int spaceAbstractShitFrameIndex = 0;
	private long nextSpaceAbstractShitAllowedTime;
	/**
	 * Up to 16 picked-up items flying to the wheel; type -1 marks a free slot, and all share one
	 * step vector.
	 */
	private final int[] collectedInventoryItemType = new int[16];
	private final double[] collectedInventoryItemX = new double[16];
	private final double[] collectedInventoryItemY = new double[16];
	private double collectedInventoryItemStepX;
	private double collectedInventoryItemStepY;
	/**
	 * Cover/uncover mask over the screen in half-tile cells. caveMaskedOrder holds for each cell
	 * the bits of the steps that reveal it, caveMaskedArray whether it is still covered, and
	 * caveMaskedIndex the current step bit.
	 */
	private int caveMaskedIndex;
	private short[] caveMaskedOrder;
	private boolean caveMasked;
	private boolean[] caveMaskedArray;
	private int caveMaskedArrayWidth;
	private int caveMaskedArrayHeight;

	/**
	 * Keeps the collaborators and copies the pack's hex id, retro flag and special flags. Only the
	 * id survives serialization, and postDeserializationInit uses it to find the pack again; init
	 * sets up the sizes and mask arrays that drawing uses, and restartCave loads the cave.
	 */
	public Logic(Context androidContext, Controller callback, Resources resources, BitmapCache graphics, SoundManager soundPlayer, CavePackSource pack) {
		this.context = androidContext;
		this.callback = callback;
		this.resources = resources;
		this.graphics = graphics;
		this.soundPlayer = soundPlayer;
		this.cavePack = pack;
		cavePackId = pack.getHexId();
		retroGfx = pack.isPremium();
		caveAttributes = pack.getSpecialFlags();
	}

	/**
	 * Next multiple of the pack's cost above the current score. With cost 500 a score of 1230
	 * gives 1500, and a score of exactly 1500 gives 2000, since the division rounds down and a
	 * full step is always added. Needs a cost above zero.
	 */
	private void scheduleNextBonusLife() {
		int bonusLifeAt = cavePack.getCost();
		nextBonusLifeAt = score / bonusLifeAt * bonusLifeAt + bonusLifeAt;
	}

	/**
	 * Grants at most one life per call: after a grant the next threshold is recomputed from the
	 * current score, so a jump from 900 to 2100 with cost 500 yields one life and a next threshold
	 * of 2500. At nine lives the life is paid out as cost points instead.
	 */
	private void checkBonusLife() {
		if (score >= nextBonusLifeAt) {
			if (numLives < 9) {
				++numLives;
				heartBlinkingCount = 24;
			} else {
				score += cavePack.getCost();
			}

			if (numLives > BDTC.statsManager.get("max.lives")) {
				BDTC.statsManager.set("max.lives", numLives);
			}

			// Retro mode flashes the space tiles for 64 frames; otherwise the huge heart starts at
			// screen centre with per-draw steps that bring it to the HUD icon's centre and width
			// after 16 drawOverlay calls.
			if (retroGfx) {
				retroFlashCount = 64;
			} else {
				TileLayout layout = graphics.getScreenSize();
				hugeHeartActive = true;
				hugeHeartSize = 1.0;
				hugeHeartX = layout.getWidth() / 2.0;
				hugeHeartY = layout.getHeight() / 2.0;
				Rect iconRect = layout.getHeartIconRect();
				double targetX = iconRect.left + (iconRect.right - iconRect.left) / 2.0;
				double targetY = iconRect.top + (iconRect.bottom - iconRect.top) / 2.0;
				hugeHeartTargetSize = (double) (iconRect.right - iconRect.left) / graphics.getHugeHeart().getWidth();
				hugeHeartStepX = (targetX - hugeHeartX) / 16.0;
				hugeHeartStepY = (targetY - hugeHeartY) / 16.0;
				hugeHeartStepSize = (hugeHeartTargetSize - hugeHeartSize) / 16.0;
				soundPlayer.requestSfx(12);
			}

			scheduleNextBonusLife();
		}
	}

	/**
	 * Rebuilds amoebaList by scanning from cell 41 (row 1, column 1) to maxOffset, so the top
	 * border and the bottom rows are never included, and starts the growth cursor at a random list
	 * entry. The remainder is taken before Math.abs, so the cursor stays below amoebaCount even
	 * for negative random values.
	 */
	private void findAmoebas() {
		amoebaCount = 0;
		amoebaGrowCheckCount = 0;
		recountAmoeba = false;

		for (int i = 41; i < maxOffset; i++) {
			if (AMOEBA == caveObjects[i]) {
				amoebaList[amoebaCount++] = (short) i;
			}
		}

		if (amoebaCount > 0) {
			lastAmoebaIndexThatCanGrow = Math.abs(random.nextInt() % amoebaCount);
		} else {
			lastAmoebaIndexThatCanGrow = 0;
		}
	}

	/**
	 * Root view holding the hint page, set by setRootView or postDeserializationInit; dismissHint
	 * hides the page through it.
	 */
	private transient View gameView;

	private transient Paint collectedItemPaint;

	/**
	 * Rebuilds slimeList from the interior cells in index order and clears the pending recount;
	 * the list holds at most 128 cells.
	 */
	private void rebuildSlimeList() {
		slimeCount = 0;
		recountSlime = false;
		for (int x = 1 * 40 + 1; x < maxOffset; x++) {
			if (SLIME == caveObjects[x]) {
				slimeList[slimeCount++] = (short) x;
			}
		}
	}

	/**
	 * Tries to grow the amoeba cell at the cursor towards the next direction in the 1, 2, 3, 4
	 * cycle. Only SPACE or DIRT is taken; the new cell is appended to amoebaList, marked dirty
	 * through setCaveObject and given the parent's flags with a random variant from
	 * amoebaFlagTable. Returns true on growth; the caller repeats it up to four times per cursor
	 * position, so every side is tried.
	 */
	private boolean growAmoeba() {
		boolean result = false;

		// amoebaDir & 3 followed by ++ maps 4 to 1 and 1, 2, 3 to 2, 3, 4, so the index into
		// amoebaDirOffsets never reaches the self entry 0.
		amoebaDir &= 3;
		amoebaDir++;

		int amoebaIndex = amoebaList[lastAmoebaIndexThatCanGrow];
		int caveNr = amoebaIndex + amoebaDirOffsets[amoebaDir];
		short target = caveObjects[caveNr];
		if (SPACE == target || DIRT == target) {
			amoebaList[amoebaCount++] = (short) caveNr;
			setCaveObject(caveNr, AMOEBA);
			caveFlags[caveNr] = (short) setTriggerBits(
					caveFlags[amoebaIndex],
					amoebaFlagTable[random.nextInt(amoebaFlagTable.length)]);
			result = true;
		}
		return result;
	}

	/**
	 * Counts a collected diamond: diamondValue until the required number is reached and
	 * diamondExtraValue after. The points are not added here; they are queued as a flying label
	 * and drawFlyingScores adds them when it reaches the score display. Reaching the required
	 * count exactly opens the outbox and flashes the background.
	 */
	private void collectDiamond() {
		numFramesSinceDiamondCollected = 0;
		int points;
		if (haveDiamonds < diamondsRequired) {
			points = diamondValue;
		} else {
			points = diamondExtraValue;
		}
		haveDiamonds++;

		if (haveDiamonds == diamondsRequired) {
			outboxActivated = true;
			backgroundCount = 4;
			playSoundIfAlive(!retroGfx ? 14 : 1, false);
		} else {
			playSoundIfAlive(18, false);
		}

		// updateScore runs before these points arrive, so bonus lives are checked against the
		// score of earlier pickups.
		updateScore();

		Paint textPaint = graphics.getSubtitlePaint();
		// The label starts below mid-screen by two thirds of the text size.
		int initialX = getViewWidth() / 2;
		int initialY = getViewHeight() / 2 + (int) (2.0F * textPaint.getTextSize() / 3.0F);
		double textSize = textPaint.getTextSize();
		int scoreDigitSize = (int) graphics.getSubtitlePaint().getTextSize() / 2;
		Point scorePos = graphics.getScreenSize().getScorePos();

		for (int index = 0; index < flyingScoreValue.length; index++) {
			if (null == flyingScoreValue[index]) {
				flyingScoreValue[index] = String.valueOf(points);
				// Short values are shifted right by one half text size per missing digit, so they
				// line up with three-digit values: with a half size of 20 pixels, 5 starts 40
				// pixels right of centre and 50 starts 20 pixels right.
				if (points < 10) {
					initialX += scoreDigitSize * 2;
				} else if (points < 100) {
					initialX += scoreDigitSize;
				}
				flyingScoreX[index] = flyingScoreStartX[index] = initialX;
				flyingScoreY[index] = flyingScoreStartY[index] = initialY;
				// Per-draw steps that bring the label to the score position and target size in 12
				// overlay draws.
				flyingScoreStepX[index] = (scorePos.x - flyingScoreStartX[index]) / 12.0;
				flyingScoreStepY[index] = (scorePos.y - flyingScoreStartY[index]) / 12.0;
				flyingScoreSize[index] = textSize;
				flyingScoreSizeStep[index] = (flyingScoreTargetSize - textSize) / 12.0;

				break;
			}
		}

		BDTC.statsManager.inc("cave.diamonds.collected");
		BDTC.statsManager.inc("total.diamonds.collected");
	}

	// 8-bit add-with-carry pseudo random generator
	private void stepRandomSeed() {
		int rnd1Shifted = (random_seed_1 << 7) & 0xff;
		int rnd2Half = ((random_seed_2 & 0xff) >> 1) & 0xff;
		int rnd2Sum = ((random_seed_2 << 7) & 0xff) + (random_seed_2 & 0xff);
		int rnd2Next = ((rnd2Sum & 0xff00) != 0 ? 1 : 0) + (rnd2Sum & 0xff) + 0x13;

		random_seed_2 = rnd2Next & 0xff;

		int rnd1Sum = ((rnd2Next & 0xff00) != 0 ? 1 : 0) + (random_seed_1 & 0xff)
				+ rnd1Shifted;
		random_seed_1 = ((rnd1Sum & 0xff) + ((rnd1Sum & 0xff00) != 0 ? 1 : 0)
				+ rnd2Half)
				& 0xff;
	}

	/**
	 * Logs each cave row as two-digit hex codes, then shrinks caveWidth and caveHeight to the area
	 * inside the right and bottom walls. For every row findRowStart gives where its trailing run
	 * of steel wall or outbox begins; the largest such start plus one becomes the width, so one
	 * wall column remains. Heights come from columns in the same way, and maxOffset follows the
	 * new height.
	 */
	private void dumpAndTrimCave() {
		Log.d("BDTC", "dumping cave " + caveNum);
		StringBuilder builder = new StringBuilder();
		for (int y = 0; y < caveHeight; y++) {
			builder.setLength(0);
			builder.append("row ");
			// Row numbers print as two hex digits as well.
			if (y < 16) {
				builder.append('0');
			}
			builder.append(Integer.toHexString(y));
			builder.append(": ");
			for (int x = 0; x < caveWidth; x++) {
				int obj = caveObjects[y * 40 + x];
				// Bytes are signed, so codes of 128 and above are shifted back into 0..255 before
				// printing.
				if (obj < 0) {
					obj += 256;
				}
				if (obj < 16) {
					builder.append('0');
				}
				builder.append(Integer.toHexString(obj));
			}
			Log.d("BDTC", builder.toString());
		}

		// shrink the cave to the area that is actually used
		int oldWidth = caveWidth;
		int oldHeight = caveHeight;
		int[] rowWidths = new int[caveHeight];
		for (int y = 1; y < caveHeight - 1; y++) {
			rowWidths[y] = findRowStart(y);
		}
		Arrays.sort(rowWidths);
		caveWidth = rowWidths[rowWidths.length - 1] + 1;
		int[] columnHeights = new int[caveWidth];
		for (int x = 1; x < caveWidth - 1; x++) {
			columnHeights[x] = findColumnTop(x);
		}
		Arrays.sort(columnHeights);
		caveHeight = columnHeights[columnHeights.length - 1] + 1;
		if (oldWidth != caveWidth || oldHeight != caveHeight) {
			Log.d("BDTC", "cave trimmed from " + oldWidth + "x" + oldHeight
					+ " to " + caveWidth + "x" + caveHeight);
		}
		maxOffset = (caveHeight - 1) * 40 - 1;
	}

	/**
	 * Rotation runs whenever the start and end times differ; updateFrame zeroes both when it
	 * finishes.
	 */
	private boolean isRotating() {
		return rotationStartTime != rotationEndTime;
	}

	/**
	 * Interpolates linearly between start and target angle by elapsed time clamped to 0..1; a turn
	 * from 360 to 270 over 1500 ms reads 315 after 750 ms. Before the start time, or when not
	 * rotating, it returns the start angle.
	 */
	private float getRotationAngle() {
		float progress = 0.0F;
		float startAngle = rotationStartAngle;
		if (isRotating()) {
			float elapsed = (float) (SystemClock.elapsedRealtime() - rotationStartTime)
					/ (rotationEndTime - rotationStartTime);
			if (!(elapsed < 0.0F)) {
				progress = elapsed > 1.0F ? 1.0F : elapsed;
			}
		}
		return progress * (rotationTargetAngle - rotationStartAngle) + startAngle;
	}

	/**
	 * Open means fully unfolded and not animating, closed means none of open, opening or closing,
	 * so during the animation the wheel is neither.
	 */
	private boolean isInventoryClosed() {
		return !isInventoryOpen() && !inventoryOpening && !inventoryClosing;
	}

	private boolean isInventoryOpen() {
		return inventoryRotationTime >= 1.0 && !inventoryClosing && !inventoryOpening;
	}

	private void onInventoryClosing() {
		// A wheel still opening closes from fully open.
		inventoryOpening = false;
	}

	/**
	 * Starts the wheel's closing animation from fully open and leaves explore mode. frameCount is
	 * set to logicFrameCount so blinking and tile animation line up with the logic phase again,
	 * and the pickup blink flags are cleared.
	 */
	private void closeInventory() {
		onInventoryClosing();
		inventoryRotationTime = 1.0;
		inventoryClosing = true;
		exploreCaveModeRequested = false;
		exploreCaveMode = false;
		frameCount = logicFrameCount;
		for (int index = 0; index < inventoryChanged.length; index++) {
			inventoryChanged[index] = false;
		}
		Log.d("BDTC", "closing inventory");
	}

	private int getViewWidth() {
		return graphics.getScreenSize().getWidth();
	}

	/**
	 * A tap on the selected slot deselects it; another slot is selected only when it holds at
	 * least one item, and self destruct restarts its countdown at 3. Sound 27 plays on either
	 * change and 28 on refusal. Keys and touch state are reset so a finger still down does not
	 * fire the item at once.
	 */
	private void toggleInventoryItem(int p_selectedItem) {

		exploreModeLastScrollTimestamp = 0;

		if (this.inventoryIndex == p_selectedItem) {
			this.inventoryIndex = -1;
			soundPlayer.requestSfx(27);
		} else if (inventory[p_selectedItem] > 0) {
			if (5 == p_selectedItem) {
				selfDestructCountDown = 3;
			}
			this.inventoryIndex = p_selectedItem;
			soundPlayer.requestSfx(27);
		} else {
			soundPlayer.requestSfx(28);
		}

		playerPressedPushGrab = false;
		resetKeys(true);
	}

	/**
	 * Turns one cell of an explosion area into EXPLODE with the given state. Steel wall and outbox
	 * survive. A bomb adds 0x80 so the cell explodes again when its stage advances, a butterfly
	 * adds 0x40 so the explosion leaves a diamond, and amoeba or slime request a rebuild of their
	 * lists. Kills and bombs are counted in the stats, and the neighbourhood is marked dirty so
	 * advanceFrame visits the new explosion.
	 */
	private void convertToExplosion(int pos, int explostate) {
		StatsManager stats = BDTC.statsManager;
		byte oldObj = caveObjects[pos];

		if ((STEEL_WALL == oldObj)
				|| (OUTBOX == oldObj)
		) {
			return;
		}
		if (AMOEBA == oldObj) {
			recountAmoeba = true;
		} else if (SLIME == oldObj) {
			recountSlime = true;
		} else {
			if (BOMB == oldObj) {
				explostate = (explostate | 0x80);
				stats.inc("total.bombs.exploded");
				stats.inc("cave.bombs.exploded");
			} else if (BUTTERFLY == oldObj) {
				explostate = (explostate | 0x40);
				stats.inc("total.enemies.killed");
				stats.inc("cave.enemies.killed");
				logicIterationKillCount++;
			} else if (FIREFLY == oldObj) {
				stats.inc("total.enemies.killed");
				stats.inc("cave.enemies.killed");
				logicIterationKillCount++;
			} else if (ROCKFORD == oldObj) {
				stats.reset("total.caves.since.life.lost");
			}
		}
		caveObjects[pos] = EXPLODE;
		caveFlags[pos] = (short) explostate;
		markDirtyAround(pos);
	}

	/**
	 * Fills rows firstRow to endRow - 1 across caveWidth. Both generators step once for every
	 * cell, whatever it holds, so the random sequence depends only on cell order, never on the
	 * cave data. The candidate starts as initialFill and becomes objFill[i] for each i whose
	 * objProbability[i] exceeds random_seed_1; it is written only into cells still holding -1.
	 * Each cell's existing object first passes through setCaveObject to decode enemy codes and
	 * pick variants.
	 */
	private void fillCaveRange(int levelDataVariant, int firstRow, int endRow) {
		int newObj;

		for (int y = firstRow; y < endRow; y++)
			for (int x = 0; x < caveWidth; x++) {
				int index = y * 40 + x;
				setCaveObject(levelDataVariant, caveObjects[index], index, false);

				newObj = initialFill;
				stepRandomSeed();

				int v1Shifted = (variation_random_seed_1 << 7) & 0xff;
				int v2Half = ((variation_random_seed_2 & 0xff) >> 1) & 0xff;
				int v2Sum = ((variation_random_seed_2 << 7) & 0xff)
						+ (variation_random_seed_2 & 0xff);
				int v2Next = ((v2Sum & 0xff00) != 0 ? 1 : 0) + (v2Sum & 0xff) + 19;
				variation_random_seed_2 = (byte) (v2Next & 0xff);
				int v1Sum = ((v2Next & 0xff00) != 0 ? 1 : 0)
						+ (variation_random_seed_1 & 0xff) + v1Shifted;
				variation_random_seed_1 = (byte) ((((v1Sum & 0xff00) != 0 ? 1 : 0)
						+ (v1Sum & 0xff) + v2Half) & 0xff);

				int rnd = random_seed_1 & 0xff;

				// Later pairs override earlier ones: with probabilities {64, 32, 0, 0} a byte of
				// 48 picks objFill[0] and a byte of 16 picks objFill[1].
				for (int i = 0; i < 4; i++) {
					if (rnd < objProbability[i]) {
						newObj = objFill[i];
					}
				}

				// -1 marks a cell the cave data left for the random fill.
				if (-1 == caveObjects[index]) {
					// A non-zero variationSeed stores a variant for the chosen object in bits 10
					// to 13, from the variation generator modulo that object's number of variants.
					// For levelDataVariant below 5, setCaveObject then replaces this variant with
					// java.util.Random for every listed type except diamond.
					if (variationSeed > 0) {
						int numVariations = 0;
						if (newObj == SPACE) {
							numVariations = 4;
						} else if (DIRT == newObj) {
							numVariations = 12;
						} else if (AMOEBA == newObj) {
							numVariations = 4;
						} else if (BOULDER == newObj) {
							numVariations = 4;
						} else if (BRICK_WALL == newObj) {
							numVariations = 8;
						} else if (STEEL_WALL == newObj) {
							numVariations = 4;
						} else if (DIAMOND == newObj) {
							numVariations = 4;
						}
						if (numVariations > 0) {
							int varRdn = (variation_random_seed_1 & 0xff) % numVariations;

							caveFlags[index] = (short) Logic.setTriggerBits(
									caveFlags[index], varRdn);
						}
					}

					// Unset cells on the cave's outer ring become steel wall with variant 0, which
					// keeps the border closed whatever the fill chose.
					if ((x == 0)
							|| (x == caveWidth - 1 || y == 0 || y == caveHeight - 1)) {
						newObj = STEEL_WALL;
						caveFlags[index] = (short) Logic.setTriggerBits(
								caveFlags[index], 0);
					}
				}

				setCaveObject(levelDataVariant, newObj, index, true);
			}
	}

	/**
	 * Writes an object and its flags. With firstTime set it writes only into cells still holding
	 * -1 (the byte compared with 0xffffffff is compared with -1), so cells defined by the cave
	 * data keep their object. For levelDataVariant below 5, codes of 0x40 and above encode an
	 * enemy: bit 0x20 picks firefly over butterfly and the low three bits become its direction
	 * flags, so 0x61 is a firefly heading up and 0x42 a butterfly heading right.
	 */
	private void setCaveObject(int levelDataVariant, int obj, int pos,
			boolean firstTime) {

		int flagsValue = caveFlags[pos];

		if (firstTime && (caveObjects[pos] != 0xffffffff)) {
			return;
		}

		// Randomised tile variants only apply when levelDataVariant is below 5.
		if (levelDataVariant < 5) {
			if (obj >= 0x40) {
				flagsValue = obj & 0x07;
				if ((obj & 0x20) == 0) {
					obj = BUTTERFLY;
				} else {
					obj = FIREFLY;
				}
			}

			if (BOULDER == obj)
			{
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			} else if (DIRT == obj) {
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			} else if (SPACE == obj)
			{
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			} else if (BRICK_WALL == obj) {
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(8));
			} else if (AMOEBA == obj) {
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			} else if (STEEL_WALL == obj) {
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			}
		}

		caveObjects[pos] = (byte) obj;
		caveFlags[pos] = (short) flagsValue;
	}

	/**
	 * Requests a one-shot sound only while Rockford lives, unless forced, so the cave goes quiet
	 * after his death.
	 */
	private void playSoundIfAlive(int p_index, boolean force) {
		if (rockfordAlive || force) {
			soundPlayer.requestSfx(p_index);
		}
	}

	/**
	 * Moves each flying item by the shared step and draws it fading; an item is dropped once its y
	 * reaches the wheel centre's y. Alpha is min(1, (centreX - x) / (centreX / 4)) of 255, so with
	 * a centre x of 400 an item at x 350 is drawn at half opacity. Types 1, 3 and 4 are the bomb,
	 * hammer and rotation slots.
	 */
	private void drawCollectedItems(Canvas canvas) {
		// REPLACE resets the clip left by earlier tile draws to the whole canvas.
		canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(),
				Region.Op.REPLACE);
		Rect wheelRect = graphics.getScreenSize().getWheelRect();
		int centerX = wheelRect.left + (wheelRect.right - wheelRect.left)
				/ 2;
		int centerY = wheelRect.top + (wheelRect.bottom - wheelRect.top)
				/ 2;

		if (null == collectedItemPaint) {
			collectedItemPaint = new Paint();
		}

		for (int index = 0; index < 16; index++) {
			int currentItemType = collectedInventoryItemType[index];

			if (currentItemType < 0) {
				continue;
			}
			double oldItemX = collectedInventoryItemX[index];
			double oldItemY = collectedInventoryItemY[index];
			double currentItemX = oldItemX + collectedInventoryItemStepX;
			double currentItemY = oldItemY + collectedInventoryItemStepY;

			if (currentItemY <= centerY) {
				collectedInventoryItemType[index] = -1;
				continue;
			}

			collectedInventoryItemX[index] = currentItemX;
			collectedInventoryItemY[index] = currentItemY;

			Bitmap bitmap = null;
			switch (currentItemType) {
			case 1:
				bitmap = graphics.getItemBomb();
				break;

			case 3:
				bitmap = graphics.getItemHammer();
				break;

			case 4:
				bitmap = graphics.getItemRotation();
				break;
			}

			if (null == bitmap) {
				Log.e("BDTC", "unknown collected inventory item type: "
						+ currentItemType);
			} else {
				double distanceFactor = Math.min(1,
						(centerX - currentItemX) / (centerX / 4.0));
				collectedItemPaint.setAlpha((int) (255 * distanceFactor));

				canvas.drawBitmap(
						bitmap,
						(int) currentItemX - bitmap.getWidth() / 2,
						(int) currentItemY - bitmap.getHeight() / 2,
						collectedItemPaint);
			}
		}
	}

	/**
	 * Draws one cell from a vertical strip bitmap by choosing the frame row srcOffsetY. Flag bits
	 * 10 to 13 give the stored variant (flagFrame), extendDirt asks for the disappearing dirt
	 * frames, and frcnt and loc are the cell's column and row, used to phase diamonds. Each draw
	 * replaces the clip with its target rectangle.
	 */
	private void drawTile(Canvas canvas, int type, int offsetX, int offsetY,
			boolean extendDirt, int flags, int frcnt,
			int loc) {
		if (type < 0x00 || type >= TOTAL_TILES) {
			Log.e("BDTC", "drawTile called with index " + type);
			return;
		}

		Bitmap sourceBitmap = null;
		int srcOffsetY = 0;
		int tileWidth = graphics.getSpaceWidth();
		int tileHeight = graphics.getSpaceTileWidth();
		int targetWidth = scaledTileWidth;
		int targetHeight = scaledTileHeight;
		int flagFrame = (flags >> 10) & 0x0f;

		switch (type) {
		case SPACE:
		case STEEL_SPACE:
			if ((retroGfx && retroFlashCount > 0)) {
				sourceBitmap = graphics.getDashes();
				srcOffsetY = frameCount & 0x07;
			} else if (!retroGfx) {
				sourceBitmap = graphics.getSpace();
				srcOffsetY = (flagFrame) & 0x03;
			}
			break;

		// Boulder strips hold four rows per variant. While the boulder rolls right (direction 2)
		// or left (4), three minus the frame phase is subtracted or added, so the rows approach
		// the stored variant and reach it when frameCount & 3 is 3; variant 1 rolling right at
		// phase 1 shows row 4 - 2 = 2.
		case BOULDER:
			sourceBitmap = graphics.getBoulder(retroGfx);
			flagFrame *= 4;
			int direction = flags & 0x0f;

			if (0x02 == direction) {
				flagFrame -= 3 - (frameCount & 0x03);
			} else if (0x04 == direction) {
				flagFrame += 3 - (frameCount & 0x03);
			}

			flagFrame &= 0x0f;
			srcOffsetY = flagFrame;
			break;

		case BRICK_WALL:
			sourceBitmap = graphics.getBrickWall(retroGfx);
			srcOffsetY = flagFrame & 0x07;
			break;

		case BUTTERFLY:
		case BUTTERFLY1:
		case BUTTERFLY2:
		case BUTTERFLY3:
			sourceBitmap = graphics.getButterfly(retroGfx);
			srcOffsetY = frameCount & 0x07;
			break;

		// Dirt comes from a larger sprite centred over the tile so it overlaps its neighbours;
		// with extendDirt, when Rockford steps in, the disappearing frames play until the last
		// frame of the logic step. Retro graphics never use them.
		case DIRT:
			boolean animDirt = !retroGfx && (extendDirt && 3 != (logicFrameCount & 0x03));
			if (animDirt) {
				sourceBitmap = graphics.getTileDirtDisappearing();
				srcOffsetY = (logicFrameCount) & 0x03;
			} else {
				sourceBitmap = graphics.getTileDirt(retroGfx);
				srcOffsetY = (flagFrame) & 0x0f;
			}
			tileWidth = graphics.getDirtWidth();
			tileHeight = graphics.getTileWidth();

			targetWidth = scaledDirtWidth;
			targetHeight = scaledDirtHeight;

			offsetX -= (targetWidth - scaledTileWidth) / 2;
			offsetY -= (targetHeight - scaledTileHeight) / 2;
			break;

		case EXPLODE:
		case EXPLODE1:
		case EXPLODE2:
		case EXPLODE3:
			sourceBitmap = graphics.getExplosion(retroGfx);
			// Four rows per explosion stage, so EXPLODE2 at frame phase 1 uses row 9.
			srcOffsetY = (type - EXPLODE) * 4 + (frameCount & 0x03);
			break;
		case FIREFLY:
		case FIREFLY1:
		case FIREFLY2:
		case FIREFLY3:
			sourceBitmap = graphics.getFirefly(retroGfx);
			srcOffsetY = frameCount & 0x07;
			break;

		case STEEL_WALL:
			sourceBitmap = graphics.getSteelWall(retroGfx);
			srcOffsetY = flagFrame & 0x03;
			break;

		case DIAMOND:
		case DIAMOND1:
		case DIAMOND2:
		case DIAMOND3:
			sourceBitmap = graphics.getDiamond(retroGfx);
			int diaIndex = ((frameCount + frcnt + 7 * loc)
									% Logic.diamondSequence.length);
			srcOffsetY = Logic.diamondSequence[diaIndex];
			break;

		case AMOEBA:
		case AMOEBA1:
		case AMOEBA2:
		case AMOEBA3:
			// The stored variant picks one of four amoeba bitmaps.
			if (1 == flagFrame) {
				sourceBitmap = graphics.getAmoeba1(retroGfx);
			} else if (2 == flagFrame) {
				sourceBitmap = graphics.getAmoeba2(retroGfx);
			} else if (3 == flagFrame) {
				sourceBitmap = graphics.getAmoeba3(retroGfx);
			} else {
				sourceBitmap = graphics.getAmoeba(retroGfx);
			}
			srcOffsetY = (frameCount >> 2) & 0x07;
			break;
		case MAGIC_WALL:
		case MAGIC_WALL1:
		case MAGIC_WALL2:
		case MAGIC_WALL3:
			sourceBitmap = graphics.getMagicWall(retroGfx);
			srcOffsetY = (frameCount & 0x07);
			break;
		case BOMB:
			sourceBitmap = graphics.getBomb();
			srcOffsetY = (frameCount & 0x03);
			break;
		case ITEM_BOMB:
			sourceBitmap = graphics.getItemBomb();
			srcOffsetY = 0;
			break;
		case ITEM_HAMMER:
			sourceBitmap = graphics.getItemHammer();
			srcOffsetY = 0;
			break;
		case ITEM_ROTATION:
			sourceBitmap = graphics.getItemRotation();
			srcOffsetY = 0;
			break;
		case OUTBOX:
		case OUTBOX1:
		case OUTBOX2:
			// Outbox frames animate only once the outbox is open.
			sourceBitmap = outboxActivated ? graphics.getOutboxOpened(retroGfx)
					: graphics.getOutboxClosed(retroGfx);
			srcOffsetY = outboxActivated ? bounceSequence[frameCount
					% bounceSequence.length] : 0;
			break;
		case H_EXPANDING_WALL:
		case H_EXPANDING_WALL1:
			sourceBitmap = graphics.getExpandingWallH(retroGfx);
			srcOffsetY = (frameCount & 0x07);
			break;
		case V_EXPANDING_WALL:
		case V_EXPANDING_WALL1:
			sourceBitmap = graphics.getExpandingWallV(retroGfx);
			srcOffsetY = (frameCount & 0x07);
			break;

		case SLIME:
			sourceBitmap = graphics.getSlime(retroGfx);
			srcOffsetY = (frameCount & 0x07);
			break;

		case NOTHING:
			sourceBitmap = graphics.getNothing();
			srcOffsetY = 0;
			break;

		default:
			break;
		}

		if (sourceBitmap != null) {
			canvas.clipRect(offsetX, offsetY, offsetX + targetWidth,
					offsetY + targetHeight, Region.Op.REPLACE);
			canvas.drawBitmap(sourceBitmap,
					new Rect(0, srcOffsetY * tileHeight, tileWidth, srcOffsetY
							* tileHeight + tileHeight), new Rect(offsetX,
							offsetY, offsetX + targetWidth, offsetY
									+ targetHeight), null);
		} else if (0x00 != type && 0x29 != type) {
			Log.e("BDTC", "no bitmap for tile: " + type);
		}

	}

    private transient Paint fillPaint;

    private transient Paint strokePaint;

    private transient boolean facingLeft;

    private transient int effectCounter;

    private transient SoundManager soundManager;

    private transient int[] indexBuffer;

    /**
     * Draws a custom animated tile whose frames are stacked vertically; the frame count is the
     * bitmap height divided by its width, and the frame advances every four draws. A 64 by 512
     * strip has 8 frames, and frameCount 37 shows frame 9 % 8 = 1.
     */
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

    /**
     * Draws frame frameIndex of a Rockford-sized strip at the zoomed sprite size.
     */
    private void drawRockfordFrame(Canvas c, Bitmap img, int frameIndex, int x, int y) {
        final int srcW = graphics.getRockfordWidth();
        final int srcH = graphics.getRockfordHeight();
        final int dstW = scaledRockfordWidth;
        final int dstH = scaledRockfordHeight;
        c.clipRect(x, y, x+dstW, y+dstH, Region.Op.REPLACE);
        c.drawBitmap(img, new Rect(0, frameIndex*srcH, srcW, frameIndex*srcH+srcH), new Rect(x, y, x+dstW, y+dstH), null);
    }

    /**
     * Centres one or two lines vertically around centerY; the block height counts one spare line
     * beyond the lines given. x is the canvas middle, so horizontal centring depends on the text
     * paint's alignment.
     */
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

    /**
     * Draws the playfield: background, flash colour or space behind see-through cells, every
     * visible cell, deferred dirt, Rockford's sprite, the hint layer and the cover mask. A
     * forceFrame of 0 or more replaces the ROCKFORD code, so UNCOVER, COVER and BIRTH can show a
     * wall, space or birth tile there. Sliding objects are drawn between cells by the logic phase,
     * except while a hint or rotation holds them.
     */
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
        // Pixel x of the first visible column, 0 or less, and its cave column; with cameraX 100
        // and 32-pixel tiles that is column 3 at x -4. A negative camera keeps the first column at
        // cave column 0 and shifts it right.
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

        // While rotating, drawing starts at cave cell 0,0 and is not limited to the screen, so the
        // whole cave turns around the screen centre rather than only the part in view; the
        // controller's FPS samples are cleared as well.
        if (rotating) {
            while (tileXR > 0) {
                tileXR--;
                tileX -= scaledTileWidth;
            }
            while (tileYR > 0) {
                tileYR--;
                tileY -= scaledTileHeight;
            }
            callback.clearFpsSamples();
        }

        // save canvas
        c.save();
        // Zoom scales everything drawn until the matching restore; scaledScreenWidth and
        // scaledScreenHeight already describe the view in zoomed pixels.
        if (Options.getInstance().isZoomEnabled()) {
            double zoom = Logic.getZoomFactor();
            c.scale((float) zoom, (float) zoom);
        }

        // draw repeated background
        if (background != null) {
            // The background scrolls at half the camera speed; the loops pull the start offset to
            // zero or below, because Java's % keeps the sign of a negative offset.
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

        // solidBg keeps the value -2237031 when there is no outbox flash, and the loop below
        // compares against that value to choose between the flash colour and space tiles. Retro
        // graphics without a flash draw no backing at all.
        boolean retroFlash = retroGfx && retroFlashCount > 0;
        // flashing background behind the transparent tiles
        int solidBg = -2237031;
        boolean drawSolidBg = true;
        if (backgroundCount != 0) {
            // Flash grey is 64 times backgroundCount capped at 255: 4 gives white, 1 a dark grey.
            int level = Math.min(255, 64 * backgroundCount);
            solidBg = 0xFF000000 | level << 16 | level << 8 | level;
        } else if (retroGfx && !retroFlash) {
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
            // Same visible-range rule as the main loop, so the backing matches the cells drawn
            // over it.
            int gameAreaWidth = inTransit ? Integer.MAX_VALUE : scaledScreenWidth;
            int gameAreaHeight = inTransit ? Integer.MAX_VALUE : scaledScreenHeight;

            for (int j=runYR;runY < gameAreaHeight && j < caveHeight; j++, runY += scaledTileHeight) {
                int offX = runXR;
                int o = offX + j*40;
                for (int i=runX;i < gameAreaWidth && offX < caveWidth; i += scaledTileWidth, offX++, o++) {
                    final byte obj = caveObjects[o];
                    if (obj < 0 || obj >= TOTAL_TILES)
                        Log.w("BDTC", "found invalid tile: "+obj);
                    else if (flagTable[obj]){
                        if (solidBg != -2237031) {
                            c.clipRect(i, runY, i+scaledTileWidth, runY+scaledTileHeight, Region.Op.REPLACE);
                            c.drawColor(solidBg);
                        } else if (!retroGfx || retroFlash)
                            drawTile(c, SPACE, i, runY, false, caveFlags[o], offX, j);
                    }
                }
            }
        }

        // Cells drawn after the main loop, so dirt's oversized sprite and the dirt under Rockford
        // cover the neighbours already drawn.
        List<TileSprite> drawNow = new ArrayList<TileSprite>();
        // disco wall
        magicWallTile = magicWallActive ? MAGIC_WALL : BRICK_WALL;
        // check if loaded cave pack has customized exit images
        Bitmap exitImage = null;
        // Cave packs may supply their own exit images; the built-in ones are recognised by
        // identity and keep the normal outbox drawing.
        if (outboxActivated)
            exitImage = cavePack.getOpenExitImage(caveNum, graphics);
        else
            exitImage = cavePack.getExitImage(caveNum, graphics);
        boolean customExit = exitImage != graphics.getOutboxClosed(retroGfx) && exitImage != graphics.getOutboxOpened(retroGfx);
        
        final int gameAreaWidth = rotating ? Integer.MAX_VALUE : scaledScreenWidth;
        final int gameAreaHeight = rotating ? Integer.MAX_VALUE : scaledScreenHeight;

        // main loop runs row by row, i being the running screen position
        for (int j=tileYR, runY=tileY;runY<gameAreaHeight && j<caveHeight;j++,runY+=scaledTileHeight) {
            // Each row starts at the first visible column; o walks the flat index in step with the
            // screen x.
            int offX = tileXR;
            int o = offX + j * 40;
            for(int i=tileX;i<gameAreaWidth && offX < caveWidth;i+=scaledTileWidth,offX++,o++) {
                final byte obj = caveObjects[o];
                final short flags = caveFlags[o];
                int tile = obj, tileDX = 0, tileDY = 0;
                if (tile == DIRT) {
                    drawNow.add(new TileSprite(obj, flags, i, runY, offX, j));
                } else if (tile == SPACE) {
                    // chance for flickering space
                    if (!retroGfx) {
                        // A sparkle may start on a space cell with something above it, at most
                        // once per 2000 ms and with a 1-in-256 chance per such cell per draw; it
                        // then plays one frame of the sparkle strip per draw until the strip ends.
                        if (nextSpaceAbstractShitAllowedTime < now && (o > 40 ? caveObjects[o - 40] : SPACE) != SPACE)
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
                        case MAGIC_WALL:
                            tile = magicWallTile;
                            break;
                        case ROCKFORD:
                        case ROCKFORD_IMMORTAL:
                            if (forceFrame >= 0)
                                tile = forceFrame;
                            break;
                        default:
                            // Animated codes draw as base + (logicFrameCount >> 2) % frame count,
                            // one frame per logic step. Magic wall draws magicWallTile instead,
                            // and Rockford's cell draws forceFrame or only the dirt beneath him,
                            // since his sprite is drawn later.
                            int animFrameIndex = (logicFrameCount>>2);
                            int animFrameCount = tableAnimationCount[obj];
                            if (animFrameCount > 0)
                                tile = obj + animFrameIndex % animFrameCount;
                    }

                    if (ROCKFORD == tile || ROCKFORD_IMMORTAL == tile) {
                        // The dirt Rockford is entering is drawn under him with its disappearing
                        // frames, except on the last frame of the step.
                        if (42 == tile && rockfordMovingOnDirt && 3 != (logicFrameCount & 3))
                            // draw later, after the main loop
                            drawNow.add(new TileSprite(DIRT, flags, i, runY, true, offX, j));
                    } else if (tile == OUTBOX && customExit) {
                        // The large custom exit images are Rockford-sized and bottom-aligned with
                        // the cell like his sprite; other custom images go through drawTileFrame.
                        if (outboxActivated) {
                            if (exitImage == graphics.getLargeActiveExitImage()) {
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
                                drawTileFrame(c, exitImage, i+tileDX, runY + tileDY);
                        } else if (exitImage == graphics.getLargeExitImage()) {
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
                            drawTileFrame(c, exitImage, i+tileDX, runY + tileDY);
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
            // Rockford is placed from his cell and the camera, then drawn back along his direction
            // by the same (3 - phase) quarters as sliding objects; with a hint open he is drawn in
            // place.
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

            // After the exit, non-retro mode draws the completion strip with the hop from
            // completeOffsets; retro mode cycles his facing walk frames instead.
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
                // With no animation the standing image's frame 0 is drawn; an animation array
                // picks its bitmap by identity, and arrays not listed here, such as
                // grabDownFrames, fall back to that standing frame.
                if (rockfordAnimation == null) {
                    drawRockfordFrame(c, graphics.getRockfordImage(retroGfx), 0, rockfordScreenX, rockfordScreenY);
                } else {
                    Bitmap img = null;
                    if (bonusFrames == rockfordAnimation) {
                        img = graphics.getBonusImage(retroGfx);
                    } else if (hammerDownAnim == rockfordAnimation) {
                        img = graphics.getHammerDownImage();
                    } else if (hammerRightFrames == rockfordAnimation) {
                        img = graphics.getHammerRightImage();
                    } else if (hammerLeftFrames == rockfordAnimation) {
                        img = graphics.getHammerLeftImage();
                    } else if (hammerUpFrames == rockfordAnimation) {
                        img = graphics.getHammerUpImage();
                    } else if (kickLeftFrames == rockfordAnimation) {
                        img = graphics.getKickLeftImage();
                    } else if (kickRightFrames == rockfordAnimation) {
                        img = graphics.getKickRightImage();
                    } else if (walkDownFrames == rockfordAnimation) {
                        img = retroGfx ? (facingLeft ? graphics.getRockfordLeftImage(retroGfx) : graphics.getRockfordRightImage(retroGfx)) : graphics.getWalkDownImage();
                    } else if (walkLeftFrames == rockfordAnimation) {
                        img = graphics.getRockfordLeftImage(retroGfx);
                    } else if (walkRightFrames == rockfordAnimation) {
                        img = graphics.getRockfordRightImage(retroGfx);
                    } else if (walkUpFrames == rockfordAnimation) {
                        img = retroGfx ? (facingLeft ? graphics.getRockfordLeftImage(retroGfx) : graphics.getRockfordRightImage(retroGfx)) : graphics.getWalkUpImage();
                    } else if (diamondTileTable == rockfordAnimation) {
                        img = graphics.getDiamondTileImage(retroGfx);
                    } else if (pushRightFrames == rockfordAnimation) {
                        img = graphics.getPushRightImage(retroGfx);
                    } else if (butterflyTileTable == rockfordAnimation) {
                        img = graphics.getButterflyTileImage();
                    } else if (caveFallTable == rockfordAnimation) {
                        img = graphics.getCaveFallImage(retroGfx);
                    } else if (idleAnimationFrames == rockfordAnimation) {
                        img = graphics.getIdleImage(retroGfx);
                    } else if (pushLeftFrames == rockfordAnimation) {
                        img = graphics.getPushLeftImage(retroGfx);
                    } else if (grabLeftFrames == rockfordAnimation) {
                        img = graphics.getGrabLeftImage(retroGfx);
                    } else if (grabRightFrames == rockfordAnimation) {
                        img = graphics.getGrabRightImage(retroGfx);
                    } else if (grabUpFrames == rockfordAnimation) {
                        img = graphics.getGrabUpImage(retroGfx);
                    }
                    if (img == null)
                        drawRockfordFrame(c, graphics.getRockfordImage(retroGfx), 0, rockfordScreenX, rockfordScreenY);
                    else {
                        drawRockfordFrame(c, img, rockfordAnimation[animationIndex], rockfordScreenX, rockfordScreenY);
                    }
                }
            }
        }
        
        // Ends the rotation transform; hints drawn after it stay upright but are still zoomed.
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
            int viewHeight = getViewHeight();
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

        // Counted per draw for the HUD diamond flash.
        numFramesSinceDiamondCollected++;
    }

    /**
     * Runs one logic step over the cave. In time mode every eighth call adds a second and counts
     * down the magic wall. It then scans dirty cells once in index order applying each object's
     * rules, afterwards grows or converts the amoeba, lets objects through slime, and records the
     * kill stat. A cell marked dirty later in a block already reached waits for the next step,
     * because the block's mask is copied into curdirty when the scan reaches the block's first
     * cell.
     */
    private void advanceFrame(boolean isTimeMode) {
        logicIterationKillCount = 0;
        // once the cave is completed rockford's cell holds object 45
        if (caveCompleted) {
            caveObjects[40 * rockfordY + rockfordX] = ROCKFORD_IMMORTAL;
        }
        /*
        every 8 frames add 1 second to game logic time counter
        each second magic wall time is decremented by 1
        */
        if (isTimeMode) {
            logicCount++;
            if ((logicCount & 7) == 0) {
                gameTime++;
                if (gameTime > caveTime) {
                    gameTime = caveTime;
                }
                if (magicWallActive) {
                    // The magic wall runs down only on those same 8-call ticks. Its looping
                    // sound stops once, on the tick the timer reaches zero.
                    magicWallTime--;
                    if (magicWallTime <= 0) {
                        magicWallActive = false;
                        stopSound(16);
                    }
                }
            }
        }
        /* clear flag bit 0x10 (cell already processed) and flag bit 0x100 */
        for (int i = 41; i < maxOffset; i++) {
            caveFlags[i] &= ~0x110;
        }
        vibra = false;
        short curdirty = 0;
        int lastoffset;
        for (int offset = 32; offset < maxOffset; offset++) {
            // handle dirty table, each entry covers 16 cells
            if ((offset & 15) == 0 && (curdirty = dirtyTable[offset >> 4]) == 0) {
                // skip the whole block if none of its cells is dirty
                offset += 15;
                continue;
            }
            if ((dirtyBitMasks[offset & 15] & curdirty) == 0) {
                continue;
            }
            // skip cells already processed in this frame
            int furtherElementFlag = caveFlags[offset];
            if ((furtherElementFlag & 0x10) != 0) {
                continue;
            }
            furtherElementFlag |= 0x10;
            // lowest 4 bits hold the direction
            int furtherElementDirection = furtherElementFlag & 15;
            int furtherElement = caveObjects[offset];
            switch (furtherElement) {
                case SPACE:
                case BRICK_WALL:
                case DIRT:
                case STEEL_WALL:
                case AMOEBA:
                case MAGIC_WALL:
                case OUTBOX:
                case ROCKFORD:
                case NOTHING:
                case ROCKFORD_IMMORTAL:
                    clearDirty(offset);
                    break;
                case BOULDER:
                case DIAMOND: {
                    // object kicked sideways
                    if ((furtherElementFlag & 0x200) != 0) {
                        int furtherNeighborOffset = furtherElementDirection == 4 ? (offset - 1) : (offset + 1);
                        int neighborElement = caveObjects[furtherNeighborOffset];
                        if (neighborElement != SPACE) {
                            caveFlags[offset] = (short) (furtherElementFlag & ~0x200 & ~0xf | 0x10);
                            switch (neighborElement) {
                                case BUTTERFLY:
                                    // explodeAt counts the kill in logicIterationKillCount.
                                    explodeAt(furtherNeighborOffset, 80);
                                    BDTC.statsManager.inc("total.enemies.killed.with.kick");
                                    continue;
                                case FIREFLY:
                                case BOMB:
                                    explodeAt(furtherNeighborOffset, 16);
                                    if (FIREFLY == neighborElement) {
                                        BDTC.statsManager.inc("total.enemies.killed.with.kick");
                                    }
                                    continue;
                                default:
                                    continue;
                            }
                        }
                        moveObject(offset, furtherNeighborOffset);
                        break;
                    }
                    lastoffset = offset + 40;
                    int nextOfElement = caveObjects[lastoffset];
                    short nextOfElementFlag = caveFlags[lastoffset];
                    // not falling yet
                    if ((furtherElementFlag & 0x20) == 0) {
                        if (nextOfElement != SPACE) {
                            if ((nextOfElementFlag & 0x20) == 0 && (nextOfElement == BOULDER || nextOfElement == DIAMOND
                                    || nextOfElement == BRICK_WALL || nextOfElement == BOMB)) {
                                // roll off to the left or to the right
                                if (caveObjects[offset - 1] == SPACE && caveObjects[lastoffset - 1] == SPACE) {
                                    caveFlags[offset] |= 0x20;
                                    moveObject(offset, offset - 1);
                                    break;
                                }
                                if (caveObjects[offset + 1] == SPACE && caveObjects[lastoffset + 1] == SPACE) {
                                    caveFlags[offset] |= 0x20;
                                    moveObject(offset, offset + 1);
                                    break;
                                }
                                // object is stopped
                                caveFlags[offset] = (short) (furtherElementFlag & ~0xf);
                                clearDirty(offset);
                                break;
                            }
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
                        if (nextOfElement == SPACE) {
                            moveObject(offset, lastoffset);
                            break;
                        }
                        if ((nextOfElementFlag & 0x20) == 0
                                && (nextOfElement == BOULDER || nextOfElement == DIAMOND || nextOfElement == BRICK_WALL)) {
                            caveFlags[offset] = (short) (furtherElementFlag & 0x3c00 | 0x10);
                            if (caveObjects[offset - 1] == SPACE && caveObjects[lastoffset - 1] == SPACE) {
                                moveObject(offset, offset - 1);
                            } else if (caveObjects[offset + 1] == SPACE && caveObjects[lastoffset + 1] == SPACE) {
                                moveObject(offset, offset + 1);
                            } else {
                                clearDirty(offset);
                            }
                            playSoundIfAlive(furtherElement == BOULDER ? 20 : 19, false);
                            break;
                        }
                        // falling onto the magic wall
                        if (nextOfElement == MAGIC_WALL) {
                            int belowWallOffset = lastoffset + 40;
                            int belowWallElement = caveObjects[belowWallOffset];
                            if (!magicWallActive) {
                                if (magicWallTime <= 0) {
                                    caveObjects[offset] = SPACE;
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
                            if (magicWallActive && belowWallElement == SPACE) {
                                if (BOULDER == furtherElement) {
                                    BDTC.statsManager.inc("total.diamonds.converted");
                                    furtherElement = DIAMOND;
                                } else if (DIAMOND == furtherElement) {
                                    furtherElement = BOULDER;
                                }
                                setCaveObject(offset, furtherElement);
                                moveObject(offset, belowWallOffset);
                                break;
                            }
                            caveObjects[offset] = SPACE;
                            caveFlags[offset] = 16;
                            markDirtyAround(offset);
                            playSoundIfAlive(19, false);
                            break;
                        }
                        // object has stopped
                        caveFlags[offset] = (short) (furtherElementFlag & 0x3c00 | 0x10);
                        clearDirty(offset);
                        switch (nextOfElement) {
                            case BUTTERFLY:
                                explodeAt(lastoffset, 80);
                                continue;
                            case FIREFLY:
                            case BOMB:
                                break;
                            case ROCKFORD:
                                if (wasMoveDown && moveLeftRight) {
                                    caveFlags[offset] = (short) (furtherElementFlag & 0x3c00 | 0x30);
                                    markDirty(offset);
                                    continue;
                                }
                                break;
                            default:
                                playSoundIfAlive(furtherElement == BOULDER ? 20 : 19, false);
                                continue;
                        }
                        explodeAt(lastoffset, 16);
                    }
                    break;
                }
                case BUTTERFLY:
                case FIREFLY: {
                    int neighborAbove = caveObjects[offset - 40];
                    int neighborLeft = caveObjects[offset - 1];
                    int neighborRight = caveObjects[offset + 1];
                    int neighborBelow = caveObjects[offset + 40];
                    if (neighborAbove != AMOEBA && neighborLeft != AMOEBA && neighborRight != AMOEBA && neighborBelow != AMOEBA
                            && neighborAbove != ROCKFORD && neighborLeft != ROCKFORD && neighborRight != ROCKFORD
                            && neighborBelow != ROCKFORD) {
                        // try to turn first
                        int turnedDirection;
                        if (FIREFLY == furtherElement) {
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
                        if (FIREFLY == furtherElement) {
                            blockedDirection = (furtherElementDirection & 3) + 1; // 1 >> 2 >> 3 >> 4 >> 1
                        } else {
                            blockedDirection = furtherElementDirection - 1;
                            if (blockedDirection <= 0) {
                                blockedDirection = 4;
                            }
                        }
                        caveFlags[offset] = (short) (blockedDirection | 0x10 | caveFlags[offset] & 0x3c00);
                        break;
                    }
                    if (FIREFLY == furtherElement) {
                        explodeAt(offset, 16);
                        break;
                    }
                    explodeAt(offset, 80);
                    break;
                }
                case EXPLODE:
                case EXPLODE1:
                case EXPLODE2:
                    // explosion stages
                    if ((furtherElementFlag & 0x80) == 0) {
                        caveObjects[offset]++;
                        break;
                    }
                    explodeAt(offset, furtherElementFlag & ~0x80 | 0x10);
                    break;
                case EXPLODE3:
                    if (furtherElementFlag == (furtherElementFlag & ~0x40)) {
                        // explosion leaves an empty cell
                        caveObjects[offset] = SPACE;
                    } else {
                        // explosion leaves object 18
                        setCaveObject(offset, DIAMOND);
                    }
                    caveFlags[offset] = 16;
                    markDirtyAround(offset);
                    break;
                case BOMB: {
                    // kicked sideways
                    if ((furtherElementFlag & 0x200) != 0) {
                        int furtherNeighborOffset;
                        if (4 == furtherElementDirection) {
                            furtherNeighborOffset = offset - 1;
                        } else {
                            furtherNeighborOffset = offset + 1;
                        }
                        if (caveObjects[furtherNeighborOffset] != SPACE) {
                            explodeAt(offset, 16);
                            break;
                        }
                        moveObject(offset, furtherNeighborOffset);
                        break;
                    }
                    int furtherBottomNeighbor = offset + 40;
                    int furtherBottomElement = caveObjects[furtherBottomNeighbor];
                    short furtherBottomElementFlag = caveFlags[furtherBottomNeighbor];
                    boolean fallingDown = (furtherElementFlag & 0x20) != 0;
                    if (!fallingDown) {
                        if (furtherBottomElement == SPACE) {
                            caveFlags[offset] = (short) (furtherElementFlag | 0x20);
                            fallingDown = true;
                        } else if ((furtherBottomElementFlag & 0x20) == 0 && (
                                furtherBottomElement == BOULDER ||
                                        furtherBottomElement == DIAMOND ||
                                        furtherBottomElement == BRICK_WALL ||
                                        furtherBottomElement == BOMB)) {
                            if (caveObjects[offset - 1] == SPACE &&
                                    caveObjects[furtherBottomNeighbor - 1] == SPACE) {
                                caveFlags[offset] |= 0x20;
                                moveObject(offset, offset - 1);
                                break;
                            }
                            if (caveObjects[offset + 1] == SPACE &&
                                    caveObjects[furtherBottomNeighbor + 1] == SPACE) {
                                caveFlags[offset] |= 0x20;
                                moveObject(offset, offset + 1);
                                break;
                            }
                            clearDirty(offset);
                            break;
                        }
                    }
                    if (fallingDown) {
                        if (furtherBottomElement == SPACE) {
                            moveObject(offset, furtherBottomNeighbor);
                            break;
                        }
                        explodeAt(offset, 16);
                    }
                    break;
                }
                case ITEM_BOMB:
                case ITEM_HAMMER:
                case ITEM_ROTATION: {
                    int furtherBottomNeighbor = offset + 40;
                    int furtherBottomElement = caveObjects[furtherBottomNeighbor];
                    boolean fallingDown = (furtherElementFlag & 0x20) != 0;
                    if (!fallingDown) {
                        if (furtherBottomElement == SPACE) {
                            // mark as falling
                            caveFlags[offset] = (short) (furtherElementFlag | 0x20);
                            fallingDown = true;
                        } else {
                            clearDirty(offset);
                        }
                    }
                    if (fallingDown) {
                        if (furtherBottomElement == SPACE) {
                            moveObject(offset, furtherBottomNeighbor);
                            break;
                        }
                        caveFlags[offset] = (short) (caveFlags[offset] & 0x3c00 | 0x10);
                        clearDirty(offset);
                    }
                    break;
                }
                case H_EXPANDING_WALL:
                    // grows to the left and to the right every second frame
                    if ((logicCount & 1) != 0) {
                        int leftNeighborOffset = offset - 1;
                        int furtherLeftElement = caveObjects[leftNeighborOffset];
                        int rightNeighborOffset = offset + 1;
                        int furtherRightElement = caveObjects[rightNeighborOffset];
                        if (H_EXPANDING_WALL == furtherLeftElement && furtherLeftElement == furtherRightElement) {
                            clearDirty(offset);
                            break;
                        }
                        if (furtherLeftElement == SPACE) {
                            setCaveObject(leftNeighborOffset, H_EXPANDING_WALL);
                        }
                        if (furtherRightElement == SPACE) {
                            setCaveObject(rightNeighborOffset, H_EXPANDING_WALL);
                            caveFlags[rightNeighborOffset] |= 0x10;
                        }
                    }
                    break;
                case V_EXPANDING_WALL:
                    // grows up and down every second frame
                    if ((logicCount & 1) != 0) {
                        int aboveNeighborOffset = offset - 40;
                        int furtherTopElement = caveObjects[aboveNeighborOffset];
                        int belowNeighborOffset = offset + 40;
                        int furtherBottomElement = caveObjects[belowNeighborOffset];
                        if (V_EXPANDING_WALL == furtherTopElement && furtherTopElement == furtherBottomElement) {
                            clearDirty(offset);
                            break;
                        }
                        if (furtherTopElement == SPACE) {
                            setCaveObject(aboveNeighborOffset, V_EXPANDING_WALL);
                        }
                        if (furtherBottomElement == SPACE) {
                            setCaveObject(belowNeighborOffset, V_EXPANDING_WALL);
                            caveFlags[belowNeighborOffset] |= 0x10;
                        }
                    }
                    break;
                case SLIME:
                    markDirtyAround(offset);
                    break;
                default:
                    break;
            }
        }
        if (amoebaCount != 0) {
            if (recountAmoeba) {
                findAmoebas();
                if (amoebaCount == 0) {
                    stopSound(15);
                }
            }


            // do we have room for growth?
            boolean amoebaCanGrow = false;
            if (amoebaCount < maxAmoebas) {
                for (int i = 0; i < amoebaCount; i++) {
                    lastAmoebaIndexThatCanGrow++;
                    if (lastAmoebaIndexThatCanGrow >= amoebaCount) {
                        lastAmoebaIndexThatCanGrow = 0;
                    }
                    int amoebaPos = amoebaList[lastAmoebaIndexThatCanGrow];
                    // check all four neighbors
                    for (int d = 1; d <= 4; d++) {
                        int nitem = caveObjects[amoebaDirOffsets[d] + amoebaPos];
                        // can we grow on this tile (object 0 or 8)?
                        if (nitem == SPACE || DIRT == nitem) {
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
                if (amoebaGrowCheckCount > 2) {
                    // replace all amoeba cells:
                    // object 1 if the amoeba reached its maximum size, object 18 if it was enclosed
                    int fill = amoebaCount >= maxAmoebas ? BOULDER : DIAMOND;
                    for (int i = 0; i < amoebaCount; i++) {
                        setCaveObject(amoebaList[i], fill);
                    }
                    amoebaCount = 0;
                    stopSound(15);
                    if (!retroGfx) {
                        soundPlayer.requestSfx(DIAMOND == fill ? 25 : 26);
                    }
                    // count the enclosed (suffocated) amoeba
                    if (DIAMOND == fill) {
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
                if ((random_seed_1 & slimePermeability) == 0) {
                    int offs2 = offs + 40;
                    int offs3 = offs2 + 40;
                    // the cell below must be empty and nothing may be falling into it
                    if (
                            caveObjects[offs2] == SPACE &&
                                    (
                                            offs3 >= maxOffset ||
                                                    ((caveFlags[offs3] & 0x20) != 0x20))) {
                        offs -= 40;
                        // move the object above the slime cell to the cell below it
                        if (((caveFlags[offs] & 0x20) != 0x20)) {
                            int obj = caveObjects[offs];
                            if (obj == BOULDER || obj == DIAMOND) {
                                caveObjects[offs] = SPACE;
                                caveFlags[offs] = 16;
                                markDirtyAround(offs);
                                caveObjects[offs2] = (byte) obj;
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
        if (logicIterationKillCount > statsManager.get("max.enemies.killed.at.once")) {
            statsManager.set("max.enemies.killed.at.once", logicIterationKillCount);
        }
    }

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

    private int getViewHeight() {
        return graphics.getScreenSize().getHeight();
    }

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
            byte obj = caveObjects[offset];
            // objects 17 and 34 are not replaced by the explosion
            if (STEEL_WALL != obj && OUTBOX != obj) {
                StatsManager statsManager = BDTC.statsManager;
                if (AMOEBA == obj) {
                    recountAmoeba = true;
                } else if (SLIME == obj) {
                    recountSlime = true;
                } else if (BOMB == obj) {
                    statsManager.inc("total.bombs.exploded");
                    statsManager.inc("cave.bombs.exploded");
                } else if (BUTTERFLY == obj) {
                    statsManager.inc("total.enemies.killed");
                    statsManager.inc("cave.enemies.killed");
                    logicIterationKillCount++;
                } else if (FIREFLY == obj) {
                    statsManager.inc("total.enemies.killed");
                    statsManager.inc("cave.enemies.killed");
                    logicIterationKillCount++;
                } else if (ROCKFORD == obj) {
                    statsManager.reset("total.caves.since.life.lost");
                }
                caveObjects[offset] = EXPLODE;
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

    private void playSound(int sound, boolean force) {
        if (rockfordAlive || force) {
            soundPlayer.loopSfx(sound);
        }
    }

    private void drawFlyingScores(Canvas g) {
        g.clipRect(0, 0, g.getWidth(), g.getHeight(), Region.Op.REPLACE);
        Point scorePos = graphics.getScreenSize().getScorePos();
        if (scorePaint == null) {
            scorePaint = new Paint(graphics.getSubtitlePaint());
        }
        scorePaint.setTextSize((float) (getZoomFactor() * graphics.getSubtitlePaint().getTextSize()));
        for (int i = 0; i < 16; i++) {
            if (flyingScoreValue[i] != null) {
                String val = flyingScoreValue[i];
                double sx = flyingScoreX[i];
                double sy = flyingScoreY[i];
                // move
                sx += flyingScoreStepX[i];
                sy += flyingScoreStepY[i];
                // check if reached destination
                if (sy <= scorePos.y) {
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

        for (int d = 0; d < objectsCopy.length; ++d) {
            objectsCopy[d] = STEEL_WALL;
            flagsCopy[d] = 0;
            triggersCopy[d] = 0;
        }

        // each old column becomes a new row
        for (int x = 0; x < oldWidth; ++x) {
            for (int h = 0, w = x * 40; h < oldHeight; ++h, ++w) {
                byte o;
                short f;
                byte t;
                int d;
                int src;
                if (clockwise) {
                    src = (oldHeight - h - 1) * 40 + x;
                    o = objects[src];
                    f = flags[src];
                    t = triggers[src];
                    d = f & 0xf;
                    if (d != 0) {
                        d = (d & 0x3) + 1;
                    }
                } else {
                    src = h * 40 + oldWidth - x - 1;
                    o = objects[src];
                    f = flags[src];
                    t = triggers[src];
                    d = f & 0xf;
                    if (d != 0) {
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
        maxOffset = (caveHeight - 1) * 40 - 1;

        caveObjects = objectsCopy;
        caveObjectsCopy = objects;

        caveFlags = flagsCopy;
        caveFlagsCopy = flags;

        caveTriggers = triggersCopy;
        caveTriggersCopy = triggers;

        recountAmoeba = true;
        recountSlime = true;
        for (int i = 0; i < dirtyTable.length; i++) {
            dirtyTable[i] = -1;
        }
        inventory[4]--;
        resetViewport();
        BDTC.statsManager.inc("total.cave.rotations");
    }

    private void resetViewport() {
        // The turned cave has its outbox and Rockford elsewhere; the camera follows them.
        findOutbox();
        findRockford();
        resetCameraAfterOrientationChange();
    }

    private boolean isEmptyAt(int offset) {
        return caveObjects[offset] == SPACE;
    }

    private void clearFlyingScores() {
        for (int i = 0; i < 16; i++) {
            flyingScoreValue[i] = null;
            flyingScoreX[i] = 0;
            flyingScoreY[i] = 0;
        }
    }

    private void moveObject(int from, int to) {
        byte o = caveObjects[from];
        short flagsFrom = caveFlags[from];
        int d = (flagsFrom >> 10) & 0xf;

        int f = flagsFrom | 1 << 8 | 1 << 4;
        f &= ~(0xf); // clear direction bits
        f &= ~(0xf << 10); // clear trigger bits

        if (BOULDER == o) {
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

        if (ROCKFORD == o) {
            BDTC.setScreenOn(true);
            lastRealtime = SystemClock.elapsedRealtime();
            switch (caveObjects[to]) {
                case DIAMOND:
                    collectDiamond();
                    break;
                case ITEM_BOMB:
                    addInventoryItem(INV_BOMB);
                    break;
                case ITEM_HAMMER:
                    addInventoryItem(INV_HAMMER);
                    break;
                case ITEM_ROTATION:
                    addInventoryItem(INV_ROTATE);
                    break;
                default:
                    break;
            }
            checkTrigger(to);
        } else if (BOULDER == o) {
            if (4 == (f & 0xf)) {
                f = setTriggerBits(f, (((f >> 10) & 0xf) - 1) & 0x3);
            } else if (2 == (f & 0xf)) {
                f = setTriggerBits(f, (((f >> 10) & 0xf) + 1) & 0x3);
            }
        }

        caveObjects[to] = o;
        caveFlags[to] = (short) f;
        markDirtyAround(to);

        caveObjects[from] = SPACE;
        caveFlags[from] = (short) setTriggerBits(16, d);
        markDirtyAround(from);
    }

    private transient Paint inventoryPaint;

    private transient Paint labelPaint;

    private transient Paint valuePaint;

    private transient Paint clearedTitlePaint;

    private transient Paint amberLinePaint;

    private transient Paint grayLinePaint;

    private transient Paint selectedItemPaint;

    private transient Paint haloPaint;

    private void drawOverlay(Canvas canvas) {

        TileLayout screenDesign = graphics.getScreenSize();

        int h = getViewHeight();

        // clear drawing area, just in case
        canvas.clipRect(0, 0, canvas.getWidth(),
                canvas.getHeight(), Region.Op.REPLACE);

        // get current time
        final int time = getRemainingTime();

        // check for game over state
        if (!gameOver && !caveCompleted) {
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
            pointPos = screenDesign.getScorePos();
            // score drawing
            canvas.drawText(String.valueOf(score), pointPos.x,
                    pointPos.y, graphics.getInfoPaint());

            // lives preparation
            pointPos = screenDesign.getLivesPos();
            // lives drawing
            if ((blink & 4) == 0 || gameCompleted) {
                canvas.drawBitmap(graphics.getHudHeart(), null,
                        screenDesign.getHeartIconRect(), null);
                canvas.drawText(String.valueOf(numLives), pointPos.x,
                        pointPos.y, graphics.getInfoPaint());
            }

            // time preparation
            pointPos = screenDesign.getTimePos();
            // time drawing
            if (caveCompleted || time >= 10 || (frameCount & 8) == 0) {
                canvas.drawBitmap(GameMode.CLASSIC.equals(gameMode)
                        ? graphics.getHudClock()
                        : graphics.getHudClockDisabled(), null,
                        screenDesign.getClockIconRect(), null);
                Paint p;
                if (caveCompleted) {
                    p = graphics.getInfoPaint();
                } else if (time > 10) {
                    p = graphics.getInfoPaint();
                } else {
                    p = graphics.getDimPaint();
                }

                final String timeStr = GameMode.CLASSIC.equals(gameMode)
                        ? String.valueOf(time)
                        : "\u221e";

                canvas.drawText(timeStr, pointPos.x, pointPos.y, p);
            }

            // diamonds preparation
            pointPos = screenDesign.getDiamondsPos();
            // diamonds drawing
            canvas.drawBitmap(graphics.getHudDiamond(), null,
                    numFramesSinceDiamondCollected < 2
                    ? screenDesign.getDiamondIconShadowRect()
                    : screenDesign.getDiamondIconRect(), null);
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
                        null, screenDesign.getZoomPlusRect(), null);
                canvas.drawBitmap(graphics.getZoomMinus(),
                        null, screenDesign.getZoomMinusRect(), null);
            }

            // draw message
            if (Options.getInstance().getHintsType() != 0) {
                if ((frameCount & 8) == 0) {
                    drawCenteredText(canvas, resources.getString(R.string.ExploreCaveModeLine1),
                            resources.getString(R.string.ExploreCaveModeLine2), h / 6);
                }
            }
        } else {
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
                            null, screenDesign.getBombIconRect(), null);
                }
                if (inventory[3] > 0) {
                    canvas.drawBitmap(graphics.getIconHammer(),
                            null, screenDesign.getHammerIconRect(), null);
                }
                if (inventory[4] > 0) {
                    canvas.drawBitmap(graphics.getIconRotation(),
                            null, screenDesign.getRotationIconRect(), null);
                }
            }
        }

        if (!isInventoryClosed()) {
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
                inventoryPaint.setAlpha((int) (inventoryRotationTime * 255));
            }

            // size
            inventoryPaint.setTextSize((float) (graphics.getInfoPaint().getTextSize()
                    * inventoryRotationTime));
            inventoryPaint.setTextAlign(Paint.Align.CENTER);

            Point iconCounterCenter = new Point(screenDesign.getCenterPoint());
            iconCounterCenter.x *= inventoryRotationTime;
            iconCounterCenter.y *= inventoryRotationTime;

            Rect targetRect;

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

                targetRect = screenDesign.rectAt240(inventoryRotationTime);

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
            final TextPaint paint = new TextPaint(graphics.getTitlePaint());
            int alpha = (int) (percent * 255.0);
            paint.setAlpha(alpha);
            paint.setShadowLayer(0, 0, 0, 0); // remove shadow
            canvas.clipRect(0, 0, canvas.getWidth(),
                    canvas.getHeight(), Region.Op.REPLACE);
            canvas.drawText(caveAnnouncementText, canvas.getWidth() / 2,
                    canvas.getHeight() / 4, paint);
        }

        drawCollectedItems(canvas);
        drawFlyingScores(canvas);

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
                    Rect heartRect = new Rect();
                    // The heart rect is centered on (hugeHeartX, hugeHeartY), scaled from the
                    // bitmap's size.
                    heartRect.left = (int) (hugeHeartX - w2 / 2);
                    heartRect.right = heartRect.left + w2;
                    heartRect.top = (int) (hugeHeartY - h2 / 2);
                    heartRect.bottom = heartRect.top + h2;
                    canvas.drawBitmap(hugeHeart, null, heartRect, null);
                }
            }
        }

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
            if (labelPaint == null) {
                labelPaint = new Paint(graphics.getLabelPaint());
                labelPaint.setTextAlign(Paint.Align.LEFT);
            }
            if (valuePaint == null) {
                valuePaint = new Paint(labelPaint);
                valuePaint.setTextAlign(Paint.Align.RIGHT);
            }
            if (redLinePaint == null) {
                redLinePaint = new Paint();
                redLinePaint.setColor(0xFFCC3300);
            }
            if (amberLinePaint == null) {
                amberLinePaint = new Paint();
                amberLinePaint.setColor(0xFFFF9000);
            }
            if (grayLinePaint == null) {
                grayLinePaint = new Paint();
                grayLinePaint.setColor(0xFF808080);
            }

            int gapY = BitmapCache.measureTextHeight("Xyp", clearedTitlePaint);
            dstRect.top += gapY;
            canvas.drawText(resources.getString(R.string.CaveCleared), screenDesign.getWidth() / 2,
                    dstRect.top, clearedTitlePaint);

            dstRect.top += gapY / 2;
            canvas.drawLine(dstRect.left, dstRect.top, dstRect.right, dstRect.top, redLinePaint);
            dstRect.top++;
            canvas.drawLine(dstRect.left, dstRect.top, dstRect.right, dstRect.top,
                    amberLinePaint);
            dstRect.top++;

            dstRect.top += gapY / 2;
            gapY = BitmapCache.measureTextHeight("Xyp", labelPaint) * 3 / 2;

            dstRect.top += gapY;
            labelPaint.setFakeBoldText(false);
            valuePaint.setFakeBoldText(false);
            canvas.drawText(resources.getString(R.string.Time), dstRect.left,
                    dstRect.top, labelPaint);
            canvas.drawText(String.valueOf(time), dstRect.right, dstRect.top,
                    valuePaint);

            dstRect.top += gapY;
            canvas.drawText(resources.getString(R.string.Lives), dstRect.left,
                    dstRect.top, labelPaint);
            canvas.drawText(String.valueOf(numLives), dstRect.right,
                    dstRect.top, valuePaint);

            dstRect.top += gapY;
            canvas.drawLine(dstRect.left, dstRect.top, dstRect.right, dstRect.top,
                    grayLinePaint);

            dstRect.top += gapY;
            // Fake bold is set on the cached paints for the score row only; it is cleared again
            // before the time row is drawn.
            labelPaint.setFakeBoldText(true);
            valuePaint.setFakeBoldText(true);
            canvas.drawText(resources.getString(R.string.Score), dstRect.left,
                    dstRect.top, labelPaint);
            canvas.drawText(String.valueOf(score), dstRect.right, dstRect.top,
                    valuePaint);
        } // aftercave

        if (hasTriggerPage()) {
            triggerPage.drawHints(canvas, this, 1);
        }

    }

	private static final int CAVE_ANNOUNCEMENT_DELAY = 3000;

	private static final int CAVE_ANNOUNCEMENT_DURATION = 5000;

	public static final int INVENTORY_SIZE = 6;

	// tile tables for the normal and the retro graphics
	private static final byte[] tileTable = birthSequenceDefault;

	private static final byte[] retroTileTable = birthSequenceRetro;

	private final static int COLLECTED_INVENTORY_ITEM_MAX_COUNT = 16;

	private final static int COLLECTED_INVENTORY_ITEM_STEP_COUNT = 12;

	private transient Paint paint;

	// index of the first entry with a value from 9 to 12 in the active tile table
	private transient int specialTileIndex;

	private boolean isCaveObjectWalkable(int pos) {
		byte b = caveObjects[pos];
		return SPACE == b || DIRT == b || DIAMOND == b || ITEM_BOMB == b || ITEM_HAMMER == b
				|| ITEM_ROTATION == b || (OUTBOX == b && outboxActivated);
	}

	private static int setTriggerBits(int val, int triggerBits) {
		return (val & ~0x3c00) | ((triggerBits & 0xf) << 10);
	}

	private void clearCollectedInventory() {
		for (int i = 0; i < COLLECTED_INVENTORY_ITEM_MAX_COUNT; i++) {
			collectedInventoryItemType[i] = -1;
			collectedInventoryItemX[i] = 0;
			collectedInventoryItemY[i] = 0;
		}
	}

	private void addInventoryItem(int itemType) {
		inventory[itemType]++;
		inventoryChanged[itemType] = true;

		soundPlayer.requestSfx(12);

		TileLayout screenSize = graphics.getScreenSize();
		int startX = screenSize.getWidth() / 2;
		int startY = screenSize.getHeight() / 2;
		Rect rcWheel = graphics.getScreenSize().getWheelRect();
		int endX = rcWheel.left + (rcWheel.right - rcWheel.left) / 2;
		int endY = rcWheel.top + (rcWheel.bottom - rcWheel.top) / 2;
		for (int i = 0; i < COLLECTED_INVENTORY_ITEM_MAX_COUNT; i++) {
			if (collectedInventoryItemType[i] < 0) {
				collectedInventoryItemType[i] = itemType;
				collectedInventoryItemX[i] = startX;
				collectedInventoryItemY[i] = startY;
				collectedInventoryItemStepX = (endX - startX)
						/ (double) COLLECTED_INVENTORY_ITEM_STEP_COUNT;
				collectedInventoryItemStepY = (endY - startY)
						/ (double) COLLECTED_INVENTORY_ITEM_STEP_COUNT;
				break;
			}
		}
	}

	public static void deleteSavedGame(Logic logic, Context context) {
		ObjectOutputStream os = null;
		try {
			if (context.deleteFile("bdme2save")) {
				Log.d("BDTC", "deleted save game");
			} else {
				Log.d("BDTC", "can't delete save game");

				os = new ObjectOutputStream(context.openFileOutput(
						"bdme2save", 0));
				// write signature
				os.writeInt(-889275714);
				os.flush();
			}
		} catch (Exception e) {
			Log.e("BDTC", "error deleting saved game", e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
					Log.e("BDTC", "error closing saved game", e);
				}
			}

			StatsManager.save(BDTC.statsManager, context);
		}
	}

	private void updateSpecialTileIndex() {
		byte[] table = retroGfx ? retroTileTable : tileTable;
		int i = 0;
		while (true) {
			byte value = table[i];
			if (value >= 9 && value <= 12) {
				specialTileIndex = i;
				return;
			}
			i++;
		}
	}

	private void checkTrigger(int pos) {
		byte triggerIndex = caveTriggers[pos];
		if (triggerIndex > 0 && !triggerActivated[triggerIndex]) {
			triggerActivated[triggerIndex] = true;
			if (Options.getInstance().shouldDisplayHint(cavePack, triggerIndex)) {
				Log.d("BDTC", "trigger activated: " + (int) triggerIndex);
				triggerActivatedIndex = triggerIndex;
			}
		}
	}

	private void setCaveObject(int pos, int value) {
		caveObjects[pos] = (byte) value;
		markDirty(pos);
	}

	private void showCaveAnnouncement() {
		caveAnnouncementText = cavePack.getLabels(resources)[caveNum - 1];
		caveAnnouncementStartTime = SystemClock.elapsedRealtime()
				+ CAVE_ANNOUNCEMENT_DELAY;
		caveAnnouncementEndTime = caveAnnouncementStartTime
				+ CAVE_ANNOUNCEMENT_DURATION;
	}

	private void clearDirty(int pos) {
		dirtyTable[pos >> 4] &= ~dirtyBitMasks[pos & 0xf];
	}

	private void showNextHint() {
		Log.d("BDTC", "showNextHint called");

		resetKeys(true);

		hintCanBeDismissedMinimumTimestamp = SystemClock.elapsedRealtime() + 1000;

		triggerPage = null;

		while (++triggerPageIndex < trigger.getPageCount()) {
			triggerPage = trigger.getPage(triggerPageIndex);

			if (triggerPage.appliesTo(Options.getInstance().getControlType())) {
				break;
			}
			triggerPage = null;
		}

		if (triggerPage == null) {
			dismissHint();
		} else {

			BDTC.handler.post(new Runnable() {
				@Override
				public void run() {
					Log.d("BDTC", "displaying next hint");
					triggerPage.showBalloons(resources);
				}
			});
		}
	}

	private void markDirty(int pos) {
		dirtyTable[pos >> 4] |= dirtyBitMasks[pos & 0xf];
	}

	public static double getZoomFactor() {
		return Options.getInstance().getZoomFactor();
	}

	private void dismissHint() {
		Log.d("BDTC", "dismissing hint");
		BDTC.handler.post(new Runnable() {
			@Override
			public void run() {
				gameView.findViewById(R.id.hintPage).setVisibility(View.GONE);
			}
		});

		// showNextHint clears triggerPage before it runs out of pages, so the trigger tells that a
		// hint was open.
		if (trigger != null) {
			resetKeys(true);
			frameCount = logicFrameCount;
		}

		trigger = null;
		triggerPage = null;
		triggerPageIndex = 0;
	}

	// marks the position and its eight neighbours as dirty
	private void markDirtyAround(int pos) {
		markDirty(pos - 1);
		markDirty(pos);
		markDirty(pos + 1);
		markDirty(pos - 41);
		markDirty(pos - 40);
		markDirty(pos - 39);
		markDirty(pos + 39);
		markDirty(pos + 40);
		markDirty(pos + 41);
	}

	private int findRowStart(int y) {
		int result = caveWidth - 1;
		for (int x = caveWidth - 1; x > 0; x--) {
			int obj = caveObjects[y * 40 + x];
			if (STEEL_WALL != obj && OUTBOX != obj) {
				break;
			}
			result = x;
		}

		return result;
	}

	private boolean hasTriggerPage() {
		return triggerPage != null;
	}

	private int findColumnTop(int x) {
		int result = caveHeight - 1;
		for (int y = caveHeight - 1; y > 0; y--) {
			int obj = caveObjects[y * 40 + x];
			if (STEEL_WALL != obj && OUTBOX != obj) {
				break;
			}
			result = y;
		}

		return result;
	}

    private static final int MAX_CAVE_WIDTH = 40;

    // rockford directions
    private static final int MOVE_NONE = 0;

    private static final int MOVE_UP = 1;

    private static final int MOVE_RIGHT = 2;

    private static final int MOVE_DOWN = 3;

    private static final int MOVE_LEFT = 4;

    // inventory slots
    private static final int INV_KICK = 0;

    private static final int INV_BOMB = 1;

    private static final int INV_GRAB = 2;

    private static final int INV_HAMMER = 3;

    private static final int INV_ROTATE = 4;

    private static final int INV_SUICIDE = 5;

    // cave flags bitfield
    private static final int _8WAY = 0xF;

    private static final int ROCK_FALL = 0x20;

    private static final int RKFRD_KICK = 0x100;

    private static final int KICK_INCOME = 0x200;

    private static final int[] grabDownFrames = { 0, 1, 2, 3 };

    private transient Rect srcRect = new Rect();

    private transient Rect dstRect = new Rect();

    private void updateFrame() {
	if (retroGfx && retroFlashCount > 0) {
	    --retroFlashCount;
	}

	// handle player input
	if (SubState.GAMEPLAY.equals(subState)) {
	    if (retroGfx && magicWallActive && rockfordAlive) {
		soundPlayer.loopSfx(16);
	    }

	    if (inventoryOpening) {
		inventoryRotationTime += 2.0 / Constants.framesPerSecond[difficulty];
		if (inventoryRotationTime >= 1) {
		    inventoryRotationTime = 1;
		    inventoryOpening = false;
		    clearKeys(true);
		}
	    } else if (inventoryClosing) {
		inventoryRotationTime -= 2.0 / Constants.framesPerSecond[difficulty];
		if (inventoryRotationTime <= 0) {
		    inventoryRotationTime = 0;
		    inventoryClosing = false;
		    clearKeys(true);
		}
	    }

	    if (keyPausePlay) {
		keyPausePlay = false;
		if (exploreCaveMode) {
		    exploreCaveMode = false;
		    closeInventory();
		    setRockfordAnimation(null);
		    updateCameraPosition();
		    clearKeys(true);
		    frameCount = logicFrameCount;
		    return;
		} else if (rockfordAlive && !gameOver) {
		    exploreCaveModeRequested = true;
		}
		return;
	    } else if (3 == (logicFrameCount & 0x3) && exploreCaveModeRequested) {
		exploreCaveMode = true;
		exploreCaveModeRequested = false;
		clearRockfordCell();
		inventoryRotationTime = 0;
		inventoryOpening = true;
		exploreModeLastScrollTimestamp = 0;
		Log.d("BDTC", "opening inventory: bombs=" + inventory[INV_BOMB]
			+ "  hammers=" + inventory[INV_HAMMER] + "  rotations="
			+ inventory[INV_ROTATE]);
		setRockfordAnimation(null);
		resetKeys(true);
		return;
	    }
	}

	// animate rockford
	if (rockfordAnimation != null) {
	    ++animationIndex;
	    animationIndex %= rockfordAnimation.length;

	    // check for reset
	    if (animationIndex == 0 && !isIdleAnimation() && !caveCompleted) {
		if (INV_HAMMER == inventoryIndex
			&& (hammerDownAnim == rockfordAnimation
				|| hammerRightFrames == rockfordAnimation
				|| hammerLeftFrames == rockfordAnimation || hammerUpFrames == rockfordAnimation)) {
		    setRockfordAnimation(null);
		    inventoryIndex = -1;
		    resetKeys(true);
		} else if (kickLeftFrames == rockfordAnimation
			|| kickRightFrames == rockfordAnimation) {
		    if (rockfordDir == MOVE_NONE) {
			setRockfordAnimation(null);
			inventoryIndex = -1;
			resetKeys(true);
		    }
		} else {
		    setRockfordAnimation(null);
		}
	    }
	}

	if (countdown > 0) {
	    --countdown;
	    if (countdown <= 0) {
		if (caveCompleted) {
		    afterStep = 1;
		    setSubState(SubState.AFTERCAVE);
		} else {
		    initCaveMask();
		    setSubState(SubState.COVER);

		    playSound(24, true);
		}
	    }
	}

	// game logic runs every fourth frame
	if (0 == (logicFrameCount & 0x3)) {

	    // is rotating?
	    if (isRotating()) {
		if (getRotationAngle() == rotationTargetAngle) {
		    rotationTargetAngle = rotationStartAngle = 0;
		    rotationEndTime = rotationStartTime = 0;

		    rotateCave(this.rockfordDir == MOVE_RIGHT);
		    findRockford();
		    updateCameraPosition();
		    inventoryIndex = -1;
		    resetKeys(true);

		    frameCount = logicFrameCount;
		}
		// wait
		return;
	    }

	    if (!isInventoryClosed()) {
		return;
	    }

	    moveLeftRight = keyLeft | keyRight;

	    // update frame
	    if (!exploreCaveMode) {
		boolean wasRockfordAlive = rockfordAlive;
		advanceFrame(rockfordAlive && getRemainingTime() > 0);

		if (SubState.GAMEPLAY.equals(subState)) {
		    rockfordAlive = isRockfordSafe();
		    if (!rockfordAlive && wasRockfordAlive) {

			soundPlayer.stopAllSfx();
			playSoundIfAlive(retroGfx ? 17 : 2, true);
		    }
		}
	    }

	    if (SubState.AFTERCAVE.equals(subState)) {
		return;
	    }

	    // cave finished?
	    if (!caveCompleted && rockfordX == outboxX && rockfordY == outboxY) {
		caveCompleted = true;
		setRockfordAnimation(caveCompleteFrames);
		soundPlayer.stopAllSfx();
		playSoundIfAlive(13, false);
		countdown = 32;
	    }

	    // can't move if dead
	    if (rockfordAlive && getRemainingTime() > 0) {

		// can't move if cave completed
		if (!caveCompleted) {
		    if (!exploreCaveMode) {

			// can move only during gameplay and when not in the middle of an animation
			if (SubState.GAMEPLAY.equals(subState) && !exploreCaveModeRequested
				&& (isIdleAnimation() || animationIndex <= 0 || rockfordPushingWhileMoving)) {

			    int rx = rockfordX;
			    int ry = rockfordY;
			    int oldpos = ry * MAX_CAVE_WIDTH + rx;

			    // determine position to move rockford to
			    int newpos = oldpos;
			    int nrx = rx;
			    int nry = ry;

			    // deselect inventory item after all items consumed
			    if (inventoryIndex >= 0 && inventory[inventoryIndex] == 0) {
				inventoryIndex = -1;

				playerPressedPushGrab = false;
			    }

			    if (keyLeft) {
				newpos = oldpos - 1;
				nrx = rx - 1;

				wasMoveDown = false;
				facingLeft = true;
			    } else if (keyRight) {
				newpos = oldpos + 1;
				nrx = rx + 1;

				wasMoveDown = false;
				facingLeft = false;
			    } else if (keyUp) {
				newpos = oldpos - MAX_CAVE_WIDTH;
				nry = ry - 1;

				wasMoveDown = false;
			    } else if (keyDown) {
				newpos = oldpos + MAX_CAVE_WIDTH;
				nry = ry + 1;

				wasMoveDown = true;
			    }

			    if (shouldClearKeyLeft) {
				keyLeft = false;
				shouldClearKeyLeft = false;
			    }
			    if (shouldClearKeyRight) {
				keyRight = false;
				shouldClearKeyRight = false;
			    }
			    if (shouldClearKeyUp) {
				keyUp = false;
				shouldClearKeyUp = false;
			    }
			    if (shouldClearKeyDown) {
				keyDown = false;
				shouldClearKeyDown = false;
			    }

			    int oldDir = rockfordDir;
			    rockfordDir = newpos == oldpos - 1 ? MOVE_LEFT
				    : newpos == oldpos + 1 ? MOVE_RIGHT : newpos < oldpos ? MOVE_UP
					    : newpos > oldpos ? MOVE_DOWN : MOVE_NONE;

			    // deselect inventory item after changing direction
			    if (oldDir != 0 && oldDir != rockfordDir) {
				inventoryIndex = -1;

				playerPressedPushGrab = false;
			    }

			    rockfordMoving = false;
			    rockfordMovingOnDirt = false;
			    rockfordPushingWhileMoving = false;

			    if (rockfordDir != MOVE_NONE) {
				if (INV_KICK == inventoryIndex
					&& (MOVE_LEFT == rockfordDir || MOVE_RIGHT == rockfordDir)) {
				    Log.d("BDTC", "rockford is kicking");

				    // get position beyond newpos (on other side from oldpos)
				    int bpos = newpos + newpos - oldpos;

				    if (caveObjects[bpos] == SPACE) {
					byte robj = caveObjects[newpos];
					if (BOULDER == robj || BOMB == robj) {
					    short rflg = caveFlags[newpos];
					    if ((rflg & ROCK_FALL) == 0) {
						rflg |= KICK_INCOME;

						// clear direction bits
						rflg &= ~_8WAY;

						// set boulder dir
						rflg |= newpos < bpos ? MOVE_RIGHT
							: MOVE_LEFT;

						caveFlags[newpos] = rflg;
						moveObject(newpos, bpos);

						playSoundIfAlive(20, false);
					    }
					}
				    }

				    // regardless if boulder kicked, play animation
				    if (MOVE_LEFT == rockfordDir) {
					setRockfordAnimation(kickLeftFrames);
				    } else {
					setRockfordAnimation(kickRightFrames);
				    }
				} else if (INV_BOMB == inventoryIndex && rockfordDir != MOVE_NONE) {
				    if (caveObjects[newpos] == SPACE) {
					caveObjects[newpos] = BOMB;
					caveFlags[newpos] = 0;
					markDirty(newpos);

					inventory[INV_BOMB]--;
					rockfordDir = MOVE_NONE;
				    }

				    inventoryIndex = -1;
				    resetKeys(true);

				    callback.resetTouch();
				} else if (INV_HAMMER == inventoryIndex && rockfordDir != MOVE_NONE) {
				    Log.d("BDTC", "rockford is hammering");
				    if (BOULDER == caveObjects[newpos]) {
					convertToExplosion(newpos, 0x10);
					inventory[INV_HAMMER]--;

					playSoundIfAlive(30, false);

					BDTC.statsManager
						.inc("total.boulders.hammered");
				    }
				    resetKeys(true);

				    if (MOVE_RIGHT == rockfordDir) {
					setRockfordAnimation(hammerRightFrames);
				    } else if (MOVE_LEFT == rockfordDir) {
					setRockfordAnimation(hammerLeftFrames);
				    } else if (MOVE_UP == rockfordDir) {
					setRockfordAnimation(hammerUpFrames);
				    } else {
					setRockfordAnimation(hammerDownAnim);
				    }
				} else if (INV_ROTATE == inventoryIndex
					&& (MOVE_LEFT == rockfordDir || MOVE_RIGHT == rockfordDir)) {
				    if (0 == (logicFrameCount & 0x3)) {
					boolean cw = MOVE_LEFT == rockfordDir;

					rotationStartAngle = cw ? 360 : 0;
					rotationTargetAngle = cw ? 270 : 90;

					rotationStartTime = SystemClock.elapsedRealtime();
					rotationEndTime = rotationStartTime + 1500;
					setRockfordAnimation(null);

					playSoundIfAlive(29, false);
				    }
				} else {
				    // try to move rockford

				    boolean move = !playerPressedPushGrab || inventoryIndex < 0;
				    if (move) {
					if (isCaveObjectWalkable(newpos)) {
					    inventoryIndex = -1;

					    byte robj = caveObjects[newpos];
					    if (robj == SPACE) {
						playSoundIfAlive(21, false);
						rockfordMovingOnDirt = false;
					    } else if (DIRT == robj) {
						rockfordMovingOnDirt = true;
						playSoundIfAlive(22, false);
					    }

					    moveObject(oldpos, newpos);
					    rockfordX = nrx;
					    rockfordY = nry;
					    rockfordMoving = true;

					    if (MOVE_LEFT == rockfordDir) {
						setRockfordAnimation(walkLeftFrames);
					    } else if (MOVE_RIGHT == rockfordDir) {
						setRockfordAnimation(walkRightFrames);
					    } else if (MOVE_UP == rockfordDir) {
						setRockfordAnimation(walkUpFrames);
					    } else if (MOVE_DOWN == rockfordDir) {
						setRockfordAnimation(walkDownFrames);
					    }
					} else if (MOVE_LEFT == rockfordDir
						|| MOVE_RIGHT == rockfordDir) {
					    // not walkable: try to push it instead
					    inventoryIndex = INV_GRAB;
					    move = true;
					}
				    }

				    // check grabbing/pushing objects
				    if (INV_GRAB == inventoryIndex) {
					byte robj = caveObjects[newpos];

					if (DIAMOND != robj && DIRT != robj && ITEM_BOMB != robj && ITEM_HAMMER != robj && ITEM_ROTATION != robj
						&& (OUTBOX != robj || !outboxActivated)) {

					    // push boulder sideways
					    if (MOVE_RIGHT == rockfordDir
						    || MOVE_LEFT == rockfordDir) {
						if (BOULDER == robj || BOMB == robj) {
						    if (MOVE_LEFT == rockfordDir) {
							setRockfordAnimation(pushLeftFrames);
						    } else {
							setRockfordAnimation(pushRightFrames);
						    }
						}
						int bpos = newpos + newpos - oldpos;
						boolean success = false;
						if (!retroGfx || 0 == random.nextInt(4)) {
						    if (caveObjects[bpos] == SPACE) {
							byte rock = caveObjects[newpos];
							if ((BOULDER == rock || BOMB == rock)
								&& (caveFlags[newpos] & ROCK_FALL) == 0
								&& (caveFlags[newpos] & RKFRD_KICK) == 0) {

							    moveObject(newpos, bpos);

							    playSoundIfAlive(retroGfx ? 20
								    : 23, false);
							    success = true;
							}
						    }
						}
						if (success) {
						    if (move && isCaveObjectWalkable(newpos)) {
							moveObject(oldpos, newpos);
							rockfordX = nrx;
							rockfordY = nry;
							rockfordMoving = true;
							rockfordPushingWhileMoving = true;

							inventoryIndex = -1;
						    }
						} else if (!playerPressedPushGrab) {
						    rockfordPushingWhileMoving = true;
						    inventoryIndex = -1;
						}
					    }
					} else {

					    // grab dirt, diamond, items or the open outbox
					    if (0 == (caveFlags[newpos] & ROCK_FALL)) {
						if (OUTBOX != robj) {
						    caveObjects[newpos] = SPACE;
						}

						markDirtyAround(newpos);

						if (DIRT == robj) {
						    soundPlayer.requestSfx(22);
						} else if (DIAMOND == robj) {
						    collectDiamond();
						} else if (ITEM_BOMB == robj) {
						    addInventoryItem(INV_BOMB);
						} else if (ITEM_HAMMER == robj) {
						    addInventoryItem(INV_HAMMER);
						} else if (ITEM_ROTATION == robj) {
						    addInventoryItem(INV_ROTATE);
						} else if (OUTBOX == robj
							&& outboxActivated) {

						    caveCompleted = true;
						    setRockfordAnimation(caveCompleteFrames);
						    soundPlayer.stopAllSfx();

						    playSoundIfAlive(13,
							    false);

						    countdown = 32;
						}
					    }
					    if (MOVE_LEFT == rockfordDir) {
						setRockfordAnimation(grabLeftFrames);
					    } else if (MOVE_RIGHT == rockfordDir) {
						setRockfordAnimation(grabRightFrames);
					    } else if (MOVE_UP == rockfordDir) {
						setRockfordAnimation(grabUpFrames);
					    } else {
						setRockfordAnimation(grabDownFrames);
					    }
					}
				    }
				}
			    } else {
				updateIdleAnimation();
			    }
			}
		    } else {
			updateIdleAnimation();
		    }
		} else {
		    rockfordMoving = false;
		    rockfordMovingOnDirt = false;
		}
	    } else {
		rockfordMoving = false;
		rockfordMovingOnDirt = false;
		if (countdown == 0) {
		    countdown = 3 * 16;
		}
	    }
	} else {

	    // not time to move
	    if (rockfordMoving) {

		// semi-handle key release between animation frames
		if (shouldClearKeyLeft) {
		    keyLeft = false;
		    shouldClearKeyLeft = false;
		}
		if (shouldClearKeyRight) {
		    keyRight = false;
		    shouldClearKeyRight = false;
		}
		if (shouldClearKeyUp) {
		    keyUp = false;
		    shouldClearKeyUp = false;
		}
		if (shouldClearKeyDown) {
		    keyDown = false;
		    shouldClearKeyDown = false;
		}
	    }
	}

	if (caveCompleted) {
	    rockfordMoving = false;
	}

	if (!SubState.BIRTH.equals(subState)) {
	    updateCameraPosition();
	}

	// remaining status
	if (SubState.GAMEPLAY.equals(subState)) {
	    int newCaveTime = getRemainingTime();
	    if (newCaveTime < 10 && newCaveTime != lastCaveTime) {
		lastCaveTime = newCaveTime;
		if (Options.getInstance().isSfxEnabled()) {
		    soundPlayer.onCountdownTick(newCaveTime);
		}
	    }
	}

	if (INV_SUICIDE == inventoryIndex) {
	    if (logicFrameCount % 16 == 0) {
		--selfDestructCountDown;
		if (selfDestructCountDown < 0) {
		    inventoryIndex = -1;
		    resetKeys(true);

		    commitSuicide();
		}
	    }
	}

    }

    private void stopSound(int id) {
	soundPlayer.stopSfx(id);
    }

    private boolean isRockfordSafe() {
	boolean safe = false;
	int rpos = rockfordY * MAX_CAVE_WIDTH + rockfordX;
	byte obj = caveObjects[rpos];

	// check what occupies rockford's cell
	if (ROCKFORD == obj || ROCKFORD_IMMORTAL == obj) {

	    // rockford survived
	    safe = true;
	} else {

	    // dead
	    rockfordDir = MOVE_NONE;
	    rockfordMoving = false;

	    if (numLives == 0 && caveAttributes[caveNum - 1] == 0) {
		gameOver = true;
	    }
	}

	return safe;
    }

    private boolean isIdleAnimation() {
	return bonusFrames == rockfordAnimation
		|| butterflyTileTable == rockfordAnimation
		|| caveFallTable == rockfordAnimation
		|| idleAnimationFrames == rockfordAnimation;
    }

    public static Logic loadGame(Context context) {
	Log.d("BDTC", "loading game");
	Logic state = null;
	ObjectInputStream ois = null;
	try {
	    ois = CipherStreams.openEncryptedInput(context, "bdme2save");
	    state = (Logic) ois.readObject();
	} catch (FileNotFoundException fnf) {

	    // no saved game
	} catch (Exception ex) {
	    Log.e("BDTC", "error loading game", ex);
	} finally {
	    if (ois != null) {
		try {
		    ois.close();
		} catch (IOException ioe) {
		    Log.e("BDTC", "error closing loaded game");
		}
	    }
	}
	return state;
    }

    private void clearRockfordCell() {

	// clear current position
	int rp = rockfordY * MAX_CAVE_WIDTH + rockfordX;
	caveFlags[rp] = 0;

	rockfordMoving = false;
	wasMoveDown = false;
	rockfordDir = MOVE_NONE;
    }

    private void updateIdleAnimation() {
	boolean idleAnim = isIdleAnimation();

	if (animationIndex < 0 && SystemClock.elapsedRealtime() >= nextIdleAnimationTimestamp
		|| animationIndex == 0 && idleAnim) {
	    if (idleAnim) {
		if (bonusFrames == rockfordAnimation) {
		    if (random.nextInt(4) == 0) {
			setRockfordAnimation(null);
		    }
		} else if (butterflyTileTable == rockfordAnimation) {
		    setRockfordAnimation(null);
		} else if (caveFallTable == rockfordAnimation) {
		    if (random.nextInt(16) == 0) {
			setRockfordAnimation(null);
		    }
		} else if (idleAnimationFrames == rockfordAnimation) {
		    setRockfordAnimation(null);
		}
	    } else {
		int r = random.nextInt(16);
		if (lastRockfordAnimation != bonusFrames && r < 4) {
		    setRockfordAnimation(bonusFrames);
		} else if (lastRockfordAnimation != caveFallTable && 1 == r) {
		    setRockfordAnimation(caveFallTable);
		} else if (!retroGfx && lastRockfordAnimation != butterflyTileTable
			&& 2 == r) {
		    setRockfordAnimation(butterflyTileTable);
		} else if (lastRockfordAnimation != idleAnimationFrames
			&& 3 == r) {
		    setRockfordAnimation(idleAnimationFrames);
		}
	    }
	}
    }

	private void updateScaledSizes() {
		double zf = getZoomFactor();

		scaledTileWidth = (int) (zf * graphics.getSpaceWidth());
		scaledTileHeight = (int) (zf * graphics.getSpaceTileWidth());

		scaledDirtWidth = (int) (zf * graphics.getDirtWidth());
		scaledDirtHeight = (int) (zf * graphics.getTileWidth());

		scaledRockfordWidth = (int) (zf * graphics.getRockfordWidth());
		scaledRockfordHeight = (int) (zf * graphics.getRockfordHeight());

		scaledScreenWidth = (int) ((1d / zf) * getViewWidth());
		scaledScreenHeight = (int) ((1d / zf) * getViewHeight());
	}

	private boolean isGameplayRunning() {
		return SubState.GAMEPLAY.equals(subState) && rockfordAlive && !caveCompleted && !gameOver
				&& getRemainingTime() > 0 && !isRotating() && !inventoryOpening && !inventoryClosing;
	}

	private void findRockford() {
		for (int y = 1; y < caveHeight - 1; y++) {
			for (int x = 1; x < caveWidth - 1; x++) {
				if (ROCKFORD == caveObjects[y * 40 + x]) {
					rockfordX = x;
					rockfordY = y;
					return;
				}
			}
		}
	}

	private void findOutbox() {
		outboxX = outboxY = -1;

		for (int y = 0; y < caveHeight; y++) {
			for (int x = 0; x < caveWidth; x++) {
				if (OUTBOX == caveObjects[y * 40 + x]) {
					outboxX = x;
					outboxY = y;
					return;
				}
			}
		}

		throw new RuntimeException("can't find outbox in cave: " + caveNum);
	}

	private void centerCameraOnRockford() {
		cameraTargetX =
				scaledTileWidth * rockfordX - scaledScreenWidth / 2
						+ scaledTileWidth / 2;
		cameraTargetY =
				scaledTileHeight * rockfordY - scaledScreenHeight / 2
						+ scaledTileHeight / 2;
	}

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
				int v = 3 - (logicFrameCount & 3);

				if (hasTriggerPage()) {
					v = 0;
				}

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

		for (int i = 0; i < caveMaskedOrder.length; i++) {
			caveMaskedOrder[i] = 0;
		}

		int x = 1;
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

				caveMaskedOrder[n] = (short) x;
			}

			x <<= 1;
		}

		for (int i = 0; i < caveMaskedOrder.length; i++) {
			if (0 == caveMaskedOrder[i]) {
				caveMaskedOrder[i] = -128;
			}
		}
	}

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

				// The looping sound is not stopped while covering.
				if (!SubState.COVER.equals(subState)) {
					stopSound(24);
				}
			}
		}
	}

	private int getRemainingTime() {
		return caveTime - gameTime;
	}

	private void updateScore() {
		if (0 == nextBonusLifeAt) {
			scheduleNextBonusLife();
		} else {
			checkBonusLife();
		}

		BDTC.statsManager.set("cave.current.score", score - caveStartScore);
	}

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

	public final void commitSuicide() {
		if (rockfordAlive && !gameOver) {
			explodeAt(rockfordY * 40 + rockfordX, 0);
			rockfordAlive = false;
		}
	}

	public final void controlTypeChanged() {
		int width = getViewWidth();
		int height = getViewHeight();

		ControlType controlType = Options.getInstance().getControlType();

		if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED.equals(controlType)) {
			keyDownRect.left = 4;
			keyDownRect.bottom = height;
			Bitmap bm = graphics.getVirtualKeyUp(false);
			keyDownRect.right = keyDownRect.left + bm.getWidth();
			keyDownRect.top = keyDownRect.bottom - bm.getHeight();

			keyUpRect.left = keyDownRect.left;
			keyUpRect.right = keyDownRect.right;
			keyUpRect.bottom = keyDownRect.top - 4;
			keyUpRect.top = keyUpRect.bottom - bm.getHeight();

			keyRightRect.right = width - 4;
			keyRightRect.left = keyRightRect.right - bm.getWidth();
			keyRightRect.bottom = keyDownRect.bottom;
			keyRightRect.top = keyRightRect.bottom - bm.getHeight();

			keyLeftRect.right = keyRightRect.left - 4;
			keyLeftRect.left = keyLeftRect.right - bm.getWidth();
			keyLeftRect.bottom = keyRightRect.bottom;
			keyLeftRect.top = keyRightRect.top;
		} else if (ControlType.VIRTUAL_KEYS_LEFT_HANDED.equals(controlType)) {
			keyDownRect.right = width - 4;
			keyDownRect.bottom = height;
			Bitmap bm = graphics.getVirtualKeyUp(false);
			keyDownRect.left = keyDownRect.right - bm.getWidth();
			keyDownRect.top = keyDownRect.bottom - bm.getHeight();

			keyUpRect.left = keyDownRect.left;
			keyUpRect.right = keyDownRect.right;
			keyUpRect.bottom = keyDownRect.top - 4;
			keyUpRect.top = keyUpRect.bottom - bm.getHeight();

			keyLeftRect.left = 4;
			keyLeftRect.right = keyLeftRect.left + bm.getWidth();
			keyLeftRect.top = keyDownRect.top;
			keyLeftRect.bottom = keyDownRect.bottom;

			keyRightRect.left = keyLeftRect.right + 4;
			keyRightRect.right = keyRightRect.left + bm.getWidth();
			keyRightRect.top = keyLeftRect.top;
			keyRightRect.bottom = keyDownRect.bottom;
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

			keyDownRect.left = keyDownRect.right = keyDownRect.top = keyDownRect.bottom = -1;
			keyUpRect.left = keyUpRect.right = keyUpRect.top = keyUpRect.bottom = -1;
			keyLeftRect.left = keyLeftRect.right = keyLeftRect.top = keyLeftRect.bottom = -1;
			keyRightRect.left = keyRightRect.right = keyRightRect.top = keyRightRect.bottom = -1;
		}
	}

	public final void doDraw(Canvas canvas) {
		if (SubState.UNCOVER.equals(subState)) {
			drawScene(canvas, false, STEEL_WALL);
			drawOverlay(canvas);
		} else if (SubState.COVER.equals(subState)) {
			drawScene(canvas, false, SPACE);
			drawOverlay(canvas);
		} else if (SubState.BIRTH.equals(subState)) {
			drawScene(canvas, false, tileToDraw);
			drawOverlay(canvas);
		} else if (SubState.GAMEPLAY.equals(subState)
				|| SubState.AFTERCAVE.equals(subState)) {
			updateCameraPosition();
			drawScene(canvas, true, -1);
			drawOverlay(canvas);
		}

		if (!isExploreCaveMode() && isInventoryClosed() && !hasTriggerPage()) {
			logicFrameCount++;
		}

		frameCount++;
	}

  private transient int animTick;

  public final void doLogic() {

    if (SystemClock.elapsedRealtime() > lastRealtime + 300000) {
      BDTC.setScreenOn(false);
    }

    if (SubState.OUTRO_STORY.equals(subState)) {
      return;
    }

    if (SubState.UNCOVER.equals(subState)) {

      if (caveMasked) {

        if ((logicFrameCount & 1) == 0) {
          advanceCaveUncover();
        }

        if (!moveCameraTowardTarget() && retroGfx) {
          moveCameraTowardTarget();
        }

      } else {

        setSubState(SubState.BIRTH);
      }
    } else if (SubState.COVER.equals(subState)) {

      if (caveMasked) {
        if ((logicFrameCount & 1) == 0) {
          advanceCaveUncover();
        }
        updateFrame();
      } else if (gameOver) {

        setSubState(null);
        callback.gameplayFinished();

        score = 0;
        numLives = 3;
        secretCavePlayed = false;
        // save with no sub state so that the saved game is reset
        SubState t = subState;
        subState = null;
        if (saveGame(this, context)) {
          Log.d("BDTC", "saved game reset, subState=" + subState);
        } else {
          Log.e("BDTC", "unable to reset saved game");
        }
        subState = t;

      } else {

        int oldCaveNum = caveNum;
        if (caveCompleted) {
          if (rockfordX == outboxX && rockfordY == outboxY) {
            BDTC.statsManager.markCaveCompleted(cavePack, caveNum, difficulty);
          }
          BDTC.statsManager.set("last.cave.score", score - caveStartScore);
          Log.d("BDTC", "score=" + score);
          numLives += 1;
          caveNum += 1;

          if (cavePack.getCount() + 2 == caveNum) {
            Log.d("BDTC", "back from secret cave (completed)");
            caveNum = caveNumBeforeSecretCave;
          } else if (caveNum <= cavePack.getCount() && !secretCavePlayed && score >= cavePack.getLimit()) {
            Log.d("BDTC", "going to secret cave");
            caveNumBeforeSecretCave = caveNum;
            caveNum = cavePack.getCount() + 1;
            secretCavePlayed = true;
            BDTC.statsManager.markSecretCaveUnlocked(cavePack);
          } else {

            if (caveNum > cavePack.getCount()) {
              Log.d("BDTC", "cave pack completed");

              gameOver = true;
              gameCompleted = true;

              soundPlayer.stopAllSfx();

              BDTC.statsManager.markGameCompleted(cavePack, difficulty);

              setSubState(SubState.OUTRO_STORY);
              return;
            } else if (GameMode.ZEN.equals(gameMode) && !cavePack.isRevealed(caveNum - 1)) {
              Log.d("BDTC", "zen mode needs unlock");
              gameOver = true;
              soundPlayer.stopAllSfx();
              setSubState(SubState.ZEN_NEEDS_UNLOCKS);

              deleteSavedGame(this, context);
              return;
            }
          }
        } else if (1 == caveAttributes[caveNum - 1]) {
          Log.d("BDTC", "back from secret cave (not completed)");
          caveNum = caveNumBeforeSecretCave;
          numLives += 1;
        } else if (2 == caveAttributes[caveNum - 1]) {
          Log.d("BDTC", "back from bonus cave (not completed)");
          caveNum += 1;
          if (caveNum > cavePack.getCount()) {

            gameOver = true;
            gameCompleted = true;

            soundPlayer.stopAllSfx();

            BDTC.statsManager.markGameCompleted(cavePack, difficulty);

            setSubState(SubState.OUTRO_STORY);
            return;
          }
          numLives += 1;
        }

        try {
          restartCave();
        } catch (Exception e) {
          Log.e("BDTC", "error", e);
        }

        if (caveNum != oldCaveNum) {

          showCaveAnnouncement();
        }

        setSubState(SubState.UNCOVER);
      }
    } else if (SubState.BIRTH.equals(subState)) {
      boolean cameraArrived = moveCameraTowardTarget();
      if (!cameraArrived) {
        if (retroGfx) {
          cameraArrived = moveCameraTowardTarget();
        }
        logicFrameCount &= 0x3;
      }

      byte[] birthSequence;
      if (retroGfx) {
        birthSequence = birthSequenceRetro;
      } else {
        birthSequence = birthSequenceDefault;
      }

      int idx = logicFrameCount % birthSequence.length;
      tileToDraw = birthSequence[idx];
      int ri = rockfordX + rockfordY * 40;
      caveObjects[ri] = (byte) tileToDraw;
      if (tileToDraw >= EXPLODE && tileToDraw <= EXPLODE3) {
        Log.i("BDTC", "birth explosion: tile=" + tileToDraw + "  fc=" + frameCount
                + "  fc&3=" + (frameCount & 3));
      }
      if (idx == animTick) {
        playSoundIfAlive(1, false);
      }
      if (cameraArrived && ROCKFORD == tileToDraw) {
        numLives -= 1;
        setSubState(SubState.GAMEPLAY);
        Log.d("BDTC", "rockford is born, checking trigger");
        checkTrigger(ri);
        Log.d("BDTC", "hintDisplayed=" + hasTriggerPage());
      }
      if (cameraArrived) {
        updateFrame();
      }

    } else if (SubState.GAMEPLAY.equals(subState)) {

      if (hasTriggerPage()) {
        if (0L == hintCanBeDismissedMinimumTimestamp) {
          if (keyUp || keyDown || keyLeft || keyRight) {
            showNextHint();
          }
        } else {
          if (hintCanBeDismissedMinimumTimestamp < SystemClock.elapsedRealtime()) {
            resetKeys(true);
            hintCanBeDismissedMinimumTimestamp = 0L;
          }
        }
      } else {

        if (triggerActivatedIndex > 0 && 3 == (logicFrameCount & 3)) {

          int ri = triggerActivatedIndex;
          if (Options.getInstance().shouldDisplayHint(cavePack, ri)) {
            trigger = BDTC.hintManager.getTriggerSet(cavePack).getTrigger(ri);
            if (trigger == null || trigger.getPageCount() == 0) {
              Log.e("BDTC", "no page(s) for trigger: " + ri);

              trigger = new Trigger();

              HintPage p = new HintPage();
              BalloonHint h = new BalloonHint();
              h.setAlign(Align.TOP);
              h.setTextResId(net.norvalix.bdtc.R.string.ErrorPageNotFound);
              p.addHint(h);
              trigger.addPage(p);
              triggerPage = p;
            }
            int level = trigger.getLevel();
            if ((level < 0) || (difficulty == level)) {
              triggerPageIndex = -1;
              showNextHint();

              Options.getInstance().setHintDisplayed(cavePack, ri);

              rockfordMovingOnDirt = false;
            }
          }
          clearRockfordCell();
          triggerActivatedIndex = 0;

        } else {

          updateFrame();

          if (exploreCaveMode) {
            int s = scaledTileWidth / 4;
            int d = scaledTileHeight / 4;
            if (keyUp) {
              scrollCave(0, -d);
            } else if (keyDown) {
              scrollCave(0, d);
            } else if (keyLeft) {
              scrollCave(-s, 0);
            } else if (keyRight) {
              scrollCave(s, 0);
            } else if (keyZoomPlus) {
              doZoom(+1.0 / 64.0);
            } else if (keyZoomMinus) {
              doZoom(-1.0 / 64.0);
            }
          }
        }
      }
    } else if (

    SubState.AFTERCAVE.equals(subState)) {

      updateFrame();

      if (!gameCompleted) {
        gameCompleted = cavePack.getCount() == caveNum;
        if (gameCompleted) {
          // One life is added when the last cave of the pack is finished.
          numLives += 1;
        }
      }

      if (GameMode.ZEN.equals(gameMode)) {

        initCaveMask();
        setSubState(SubState.COVER);

        playSound(24, true);
        final StatsManager s = BDTC.statsManager;
        s.inc("total.caves.since.life.lost");
        s.log();
      } else {

        boolean animating = false;

        int n = 0;

        n = getRemainingTime();
        if (n > 0) {
          animating = true;

          if (afterStep > n) {
            afterStep = n;
          }
          n -= afterStep;

          gameTime = caveTime - n;
          score += afterStep;
          if ((frameCount & 3) == 0) {
            afterStep++;
          }

          updateScore();
        } else if (gameCompleted && numLives > 0) {
          animating = true;
          numLives--;
          score += cavePack.getCost();
        }
        if (animating) {
          countdown = 32;
        } else {
          if (countdown > 0) {
            countdown--;
          } else {

            initCaveMask();
            setSubState(SubState.COVER);

            playSound(24, true);
            final StatsManager s = BDTC.statsManager;
            s.inc("total.caves.since.life.lost");
            s.log();
          }
        }
      }
    }

    if (heartBlinkingCount > 0) {
      heartBlinkingCount--;
    }
    if (backgroundCount > 0) {
      backgroundCount--;
    }
    if (vibra) {
      vibra = false;
      if (Options.getInstance().isVibraEnabled() && vibrator != null) {
        vibrator.vibrate(200);
      }
    }

    soundPlayer.playRequested();
  }

  public final void doZoom(double zoomStep) {
    double rcx = (scaledScreenWidth / (double) 2 + cameraX) / scaledTileWidth;
    double rcy = (scaledScreenHeight / (double) 2 + cameraY) / scaledTileHeight;

    Options options = Options.getInstance();
    double z = getZoomFactor();
    z += zoomStep;
    if (z < 0.75) {
      z = 0.75;
    } else if (z > 1.0) {
      z = 1;
    }
    options.setZoomFactor(z);

    updateScaledSizes();
    centerCameraOnRockford();

    cameraX = (int) (rcx * scaledTileWidth - scaledScreenWidth / (double) 2);
    cameraY = (int) (rcy * scaledTileHeight - scaledScreenHeight / (double) 2);
    exploreModeLastScrollTimestamp = SystemClock.elapsedRealtime();
  }

  public final int getCameraX() {
    return cameraX;
  }

  public final int getCameraY() {
    return cameraY;
  }

  public final int getCaveNum() {
    return caveNum;
  }

  public final CavePackSource getCavePack() {
    return cavePack;
  }

  public final int getCaveTime() {
    return caveTime;
  }

  public final int getDiamondsRequired() {
    return diamondsRequired;
  }

  public final int getDifficulty() {
    return difficulty;
  }

  public final GameMode getGameMode() {
    return gameMode;
  }

  public final BitmapCache getGraphicsManager() {
    return graphics;
  }

  public final int getLogicFrameCount() {
    return logicFrameCount;
  }

  public final int getScaledTileHeight() {
    return scaledTileHeight;
  }

  public final int getScaledTileWidth() {
    return scaledTileWidth;
  }

  public final int getScore() {
    return score;
  }

  public final SubState getSubState() {
    return subState;
  }

  public final int getVirtualDpadKey(int x, int y) {

    int key = 0;

    if (dpadRect.contains(x, y)) {

      int dx = x - dpadRect.left;
      int dy = y - dpadRect.top;
      int cx = (dpadRect.right - dpadRect.left) / 2;
      int cy = (dpadRect.bottom - dpadRect.top) / 2;

      int h = (dpadRect.bottom - dpadRect.top);
      int deadRadius = cx * 17 / 100;

      // touches in the dead zone around the center give no key
      if ((dx < cx - deadRadius) || (dx > cx + deadRadius) || (dy < cy - deadRadius) || (dy > cy + deadRadius)) {

        // pick the quadrant split by the two diagonals
        boolean b1 = dx > dy;
        boolean b2 = dx < h - dy;

        if (b1) {
          if (b2) {
            key = 1;
          } else {
            key = 4;
          }
        } else {
          if (b2) {
            key = 3;
          } else {
            key = 2;
          }
        }
      }
    }

    return key;
  }

  public final int getVirtualKey(int x, int y) {
    if (isInsideVirtualKeyUp(x, y)) {
      return 1;
    } else if (isInsideVirtualKeyDown(x, y)) {
      return 2;
    } else if (isInsideVirtualKeyLeft(x, y)) {
      return 3;
    } else if (isInsideVirtualKeyRight(x, y)) {
      return 4;
    }
    return 0;
  }

  public final void init(boolean resetGame) {
    controlTypeChanged();

    int tw = graphics.getSpaceWidth();
    int th = graphics.getSpaceTileWidth();

    int size = 0;

    int n = 0;

    n = getViewWidth();
    size = n / (tw / 2);

    n = getViewHeight();
    n = n / (th / 2);

    int dots = 0;

    dots = (int) ((size * (tw * 0.75 / 2)));
    while (dots < getViewWidth()) {
      size++;
      dots = (int) ((size * (tw * 0.75 / 2)));
    }

    dots = (int) ((n * (th * 0.75 / 2)));
    while (dots < getViewHeight()) {
      n++;
      dots = (int) ((n * (th * 0.75 / 2)));
    }

    if (size > n) {
      n = size;
    } else if (n > size) {
      size = n;
    }

    caveMaskedArrayWidth = size;
    caveMaskedArrayHeight = size;
    caveMaskedArray = new boolean[size * n];
    caveMaskedOrder = new short[size * n];

    if (resetGame) {
      score = 0;
      numLives = 3;
      secretCavePlayed = false;
      gameCompleted = false;
      scheduleNextBonusLife();
      BDTC.statsManager.reset("total.caves.since.life.lost");
    }

    flyingScoreTargetSize = graphics.getInfoPaint().getTextSize();
    updateScaledSizes();
  }

  public final boolean isAnyDirectionalKeyPressed() {
    return keyUp || keyDown || keyLeft || keyRight;
  }

  public final boolean isBonusCave() {
    return bonusCave;
  }

  public final boolean isEscapePossible() {
    return SubState.GAMEPLAY.equals(subState) && isRockfordSafe() && getRemainingTime() > 0 && !caveCompleted && !gameOver && isInventoryClosed();
  }

  public final boolean isExploreCaveMode() {
    return exploreCaveMode;
  }

  public final boolean isGameCompleted() {
    return gameCompleted;
  }

  public final boolean isGameOver() {
    return gameOver;
  }

  public final boolean isInsideVirtualKeyDown(int x, int y) {
    return keyDownRect.contains(x, y);
  }

  public final boolean isInsideVirtualKeyLeft(int x, int y) {
    return keyLeftRect.contains(x, y);
  }

  public final boolean isInsideVirtualKeyRight(int x, int y) {
    return keyRightRect.contains(x, y);
  }

  public final boolean isInsideVirtualKeyUp(int x, int y) {
    return keyUpRect.contains(x, y);
  }

  public final boolean onTouch(int x, int y, int action) {
    if (MotionEvent.ACTION_MOVE == action) {
      throw new RuntimeException("onTouch() can never be called with MotionEvent.ACTION_MOVE!");
    }

    if (action == MotionEvent.ACTION_DOWN) {

      if (hasTriggerPage()) {
        keyUp = true;
        return true;
      }

      if (exploreCaveMode) {
        boolean zoomPlusHit;

        if (!Options.getInstance().isZoomEnabled()) {
          zoomPlusHit = false;
        } else {
          TileLayout layout = graphics.getScreenSize();
          boolean landscape = layout.getWidth() > layout.getHeight();
          // clip the zoom-in area so it does not overlap the zoom-out area
          Rect zoomPlusRect = new Rect(layout.getZoomPlusRect());
          Rect zoomMinusRect = layout.getZoomMinusRect();
          if (landscape && zoomPlusRect.right >= zoomMinusRect.left) {
            zoomPlusRect.right = zoomMinusRect.left - 1;
          }
          if (!landscape && zoomPlusRect.bottom >= zoomMinusRect.top) {
            zoomPlusRect.bottom = zoomMinusRect.top - 1;
          }
          zoomPlusHit = zoomPlusRect.contains(x, y);
        }
        if (zoomPlusHit) {
          setKeyZoomPlus();
          return true;
        }
      }

      if (exploreCaveMode) {
        boolean zoomMinusHit = false;

        zoomMinusHit = Options.getInstance().isZoomEnabled() && graphics.getScreenSize().getZoomMinusRect().contains(x, y);
        if (zoomMinusHit) {
          setKeyZoomMinus();
          return true;
        }
      }

      if (isInventoryOpen()) {

        if (graphics.getScreenSize().rectAt240(inventoryRotationTime).contains(x, y)) {
          toggleInventoryItem(1);

          if (1 == inventoryIndex) {
            closeInventory();

            Rect r = graphics.getScreenSize().rectAt240(inventoryRotationTime);
            selectedInventoryItemStartX = r.left;
            selectedInventoryItemStartY = r.top;
            r = graphics.getScreenSize().getCenterRect();
            selectedInventoryItemTargetX = r.left;
            selectedInventoryItemTargetY = r.top;
          }
          return true;
        }

        if (graphics.getScreenSize().rectAt180(inventoryRotationTime).contains(x, y)) {
          toggleInventoryItem(3);

          if (3 == inventoryIndex) {
            closeInventory();

            Rect r = graphics.getScreenSize().rectAt180(inventoryRotationTime);
            selectedInventoryItemStartX = r.left;
            selectedInventoryItemStartY = r.top;
            r = graphics.getScreenSize().getCenterRect();
            selectedInventoryItemTargetX = r.left;
            selectedInventoryItemTargetY = r.top;
          }
          return true;
        }

        if (graphics.getScreenSize().rectAt0(inventoryRotationTime).contains(x, y)) {
          toggleInventoryItem(0);

          if (0 == inventoryIndex) {
            closeInventory();

            Rect r = graphics.getScreenSize().rectAt0(inventoryRotationTime);
            selectedInventoryItemStartX = r.left;
            selectedInventoryItemStartY = r.top;
            r = graphics.getScreenSize().getCenterRect();
            selectedInventoryItemTargetX = r.left;
            selectedInventoryItemTargetY = r.top;
          }
          return true;
        }

        if (graphics.getScreenSize().rectAt60(inventoryRotationTime).contains(x, y)) {
          toggleInventoryItem(2);

          if (2 == inventoryIndex) {
            closeInventory();

            Rect r = graphics.getScreenSize().rectAt60(inventoryRotationTime);
            selectedInventoryItemStartX = r.left;
            selectedInventoryItemStartY = r.top;
            r = graphics.getScreenSize().getCenterRect();
            selectedInventoryItemTargetX = r.left;
            selectedInventoryItemTargetY = r.top;
          }

          playerPressedPushGrab = 2 == inventoryIndex;

          return true;
        }

        if (graphics.getScreenSize().rectAt120(inventoryRotationTime).contains(x, y)) {
          toggleInventoryItem(4);

          if (4 == inventoryIndex) {
            closeInventory();

            Rect r = graphics.getScreenSize().rectAt120(inventoryRotationTime);
            selectedInventoryItemStartX = r.left;
            selectedInventoryItemStartY = r.top;
            r = graphics.getScreenSize().getCenterRect();
            selectedInventoryItemTargetX = r.left;
            selectedInventoryItemTargetY = r.top;
          }
          return true;
        }

        if (graphics.getScreenSize().rectAt300(inventoryRotationTime).contains(x, y)) {
          toggleInventoryItem(5);

          if (5 == inventoryIndex) {
            closeInventory();

            Rect r = graphics.getScreenSize().rectAt300(inventoryRotationTime);
            selectedInventoryItemStartX = r.left;
            selectedInventoryItemStartY = r.top;
            r = graphics.getScreenSize().getCenterRect();
            selectedInventoryItemTargetX = r.left;
            selectedInventoryItemTargetY = r.top;
          }
          return true;
        }
      }

      if (inventoryIndex >= 0 && isInventoryClosed() && graphics.getScreenSize().getCenterRect().contains(x, y)) {
        Log.d("BDTC", "cancelling selected inventory item: " + inventoryIndex);
        inventoryIndex = -1;

        clearKeys(true);
        return true;
      }

      if (isGameplayRunning()) {
        if (graphics.getScreenSize().getWheelRect().contains(x, y)) {
          clearKeys(true);
          setKeyPausePlay();
          return true;
        }
      }
    }

    return false;
  }

	private transient Paint transparentPaint;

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
		keyUpRect = new Rect();
		keyDownRect = new Rect();
		keyLeftRect = new Rect();
		keyRightRect = new Rect();
		dpadRect = new Rect();

		init(false);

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
		dismissHint();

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
			int[] tileColors = cavePack.getCaveColors(caveNum - 1);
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
			callback.clearEvents();
			callback.resetTouch();
		}
	}

	private void applyCaveAttributes() {
		// Special flags: 2 marks a bonus cave, 1 the secret cave.
		bonusCave = 2 == caveAttributes[caveNum - 1];
		isSecretCave = 1 == caveAttributes[caveNum - 1];
	}

	private void updateCaveCounts() {
		// The amoeba and slime lists were just built from the filled cave, so no recount waits.
		recountAmoeba = false;
		recountSlime = false;
	}

	private void resetCaveEffects() {
		// The outbox flash and the flying bonus heart end with the cave.
		backgroundCount = 0;
		hugeHeartActive = false;
	}

	public final void restartCave() throws IOException {
		// The game is saved before the cave data is cleared, with no sub state, so a resumed save
		// restarts this cave rather than replaying the cover that led here.
		SubState t = subState;
		subState = null;
		if (saveGame(this, context)) {
			Log.d("BDTC", "saved game");
		} else {
			Log.e("BDTC", "error saving game");
		}
		subState = t;

		// reset cave objects
		delayedRelativeTiles.clear();
		for (int i = 0; i < 1600; i++) {
			caveObjects[i] = 0;
			caveFlags[i] = 0;
			caveTriggers[i] = 0;
		}

		// load cave
		DataInputStream dis = new DataInputStream(new ByteArrayInputStream(cavePack.readRawBytes(resources, caveNum
				- 1)));

		byte levelDataVariant = dis.readByte();

		caveWidth = dis.readByte();
		caveHeight = dis.readByte();

		for (int y = 0; y < caveHeight; ++y) {
			for (int x = 0; x < caveWidth; ++x) {
				int attributes = 0;
				int trigger = 0;
				int classification = 0;

				if (levelDataVariant >= 5) {
					int cell = dis.readInt();
					trigger = (cell >> 24) & 0xff;
					attributes = (cell >> 8) & 0xffff;
					classification = cell & 0xff;
				} else {
					classification = dis.readUnsignedByte();
				}

				int offset = y * 40 + x;
				caveObjects[offset] = (byte) classification;
				caveFlags[offset] = (short) attributes;
				caveTriggers[offset] = (byte) trigger;
			}
		}

		int caveTime1 = dis.readShort();
		int caveTime2 = dis.readShort();
		int caveTime3 = dis.readShort();

		int caveTime4 = 0;
		int caveTime5 = 0;

		if (levelDataVariant >= 5) {
			caveTime4 = dis.readShort();
			caveTime5 = dis.readShort();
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

		maxOffset = (caveHeight - 1) * 40 - 1;

		if (difficulty == 0) {
			caveTime = caveTime1;
			diamondsRequired = diamondsRequired1;
			randomSeed = randomSeed1;
		} else if (1 == difficulty) {
			caveTime = caveTime2;
			diamondsRequired = diamondsRequired2;
			randomSeed = randomSeed2;
		} else if (2 == difficulty) {
			caveTime = caveTime3;
			diamondsRequired = diamondsRequired3;
			randomSeed = randomSeed3;
		} else if (3 == difficulty) {
			caveTime = caveTime4;
			diamondsRequired = diamondsRequired4;
			randomSeed = randomSeed4;
		} else if (4 == difficulty) {
			caveTime = caveTime5;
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
						int modifyX = (x + tileOffset) % caveWidth;
						int modifyOffset = ((y + (tileOffset / caveWidth)) % caveHeight)
								* 40 + modifyX;
						if (modifyOffset > 40 + 1 && modifyOffset < maxOffset) {
							caveObjects[modifyOffset] = (byte) drt.getNewTile();
						}
					}
					++offset;
				}
			}
		}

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

		isSecretCave = caveNum > cavePack.getCount();

		if (!isSecretCave && !cavePack.isRevealed(caveNum - 1)) {
			cavePack.reveal(caveNum - 1);
			cavePack.saveData(context);
		}

		caveStartScore = score;

		clearFlyingScores();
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
		dismissHint();

		setRockfordAnimation(null);
		initCaveMask();
		resetKeys(true);
		BDTC.statsManager.resetCaveSpecific();

		spaceAbstractShitFrameIndex = 0;
		spaceAbstractShitY = -1;
		spaceAbstractShitX = -1;
		nextSpaceAbstractShitAllowedTime = SystemClock.elapsedRealtime() + 2000;

		if (caveAnnouncementText == null) {
			showCaveAnnouncement();
		}

		caveAttributes = cavePack.getSpecialFlags();
		bonusCave = (caveAttributes[caveNum - 1] == 2);

		applyCaveAttributes();

		if (retroGfx) {
			retroFlashCount = 0;
			int[] tileColors = cavePack.getCaveColors(caveNum - 1);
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

			if (SubState.PAUSED_MENU.equals(subState) || SubState.OUTRO_STORY.equals(subState)) {
				return;
			}

			oldSubState = subState;
			callback.setCavePack(cavePack);
			callback.showPauseMenu();
			setSubState(SubState.PAUSED_MENU);
		} else {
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
