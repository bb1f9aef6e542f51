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
import android.util.Log;
import android.view.View;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Random;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.stats.StatsManager;

public final class Logic implements Serializable {

	private final static int coordTable[];

	private final static int boulderSteps[];

	private final static int explosionSteps[];

	private final static int diamondTileTable[];

	private final static int amoebaGrowthTable[];

	private final static int hammerDownAnim[];

	private final static int grabUpAnim[];

	private final static int grabDownAnim[];

	private final static int caveCompleteFrames[];

	private final static int completeOffsets[];

	private final static int boulderFrameTable[];

	private final static int diamondFrameTable[];

	private final static int butterflyFrameTable[];

	private final static int amoebaFrameTable[];

	private final static int fireflyFrameTable[];

	private final static int bonusFrames[];

	private final static int bombSteps[];

	private final static int dirtTileTable[];

	public final static byte[] diamondSequence;

	private final static byte[] bounceSequence;

	private final static int amoebaFlagTable[];

	private final static int amoebaDirOffsets[];

	private transient Context context;
	private transient Resources resources;
	private transient View gameView;
	private transient BitmapCache graphics;
	private transient SoundManager soundPlayer;
	private transient Vibrator vibrator;
	private transient Controller callback;

	private transient Rect cameraRect = new Rect();

	private transient Rect caveRect = new Rect();

	private transient Rect clipRect = new Rect();

	private int frameCount;

	private int diamondsRequired;

	private int diamondValue;

	private int diamondExtraValue;

	private final int[] objFill = new int[4];

	private final int[] objProbability = new int[4];

	private int variationSeed;

	private boolean rockfordAlive;

	private int initialFill;

	private int selfDestructCountDown;

	private int lastAmoebaIndexThatCanGrow;

	private int amoebaDir;

	private boolean recountAmoeba;

	private boolean recountSlime;

	private int amoebaCount;

	private int slimeCount;

	private int maxOffset;

	private int caveWidth;

	private int caveHeight;

	private byte[] caveObjects = new byte[40 * 40];

	private short[] caveFlags = new short[40 * 40];

	private final short[] amoebaList = new short[368];

	private final short[] slimeList = new short[128];

	private final int[] inventory = new int[6];

	private boolean inventoryOpening;

	private boolean inventoryClosing;

	private double inventoryRotationTime;

	private long rotationStartTime;

	private long rotationEndTime;

	private float rotationStartAngle;

	private float rotationTargetAngle;

	private final boolean[] inventoryChanged = new boolean[6];

	private int inventoryIndex;

	private final int[] collectedInventoryItemType = new int[16];

	private final double[] collectedInventoryItemX = new double[16];

	private final double[] collectedInventoryItemY = new double[16];

	private double collectedInventoryItemStepX;

	private double collectedInventoryItemStepY;

	private transient Paint collectedItemPaint;

	private boolean retroGfx;

	private int backgroundCount;

	private int caveNum;

	private int haveDiamonds;

	private int logicFrameCount;

	private long exploreModeLastScrollTimestamp;

	private int numFramesSinceDiamondCollected;

	private String[] flyingScoreValue = new String[16];

	private int[] flyingScoreStartX = new int[16];

	private int[] flyingScoreStartY = new int[16];

	private double[] flyingScoreStepX = new double[16];

	private double[] flyingScoreStepY = new double[16];

	private double[] flyingScoreX = new double[16];

	private double[] flyingScoreY = new double[16];

	private double[] flyingScoreSizeStep = new double[16];

	private double[] flyingScoreSize = new double[16];

	private double flyingScoreTargetSize;

	private int logicIterationKillCount;

	private boolean exploreCaveModeRequested;

	private boolean exploreCaveMode;

	private final Random random = new Random();

	private int random_seed_1;

	private int random_seed_2;

	private byte variation_random_seed_1;

	private byte variation_random_seed_2;

	private int scaledTileWidth;

	private int scaledDirtWidth;

	private int scaledTileHeight;

	private int scaledDirtHeight;

	private boolean outboxActivated;

	private boolean playerPressedPushGrab;

	private void rebuildSlimeList() {
		slimeCount = 0;
		recountSlime = false;
		// The scan starts at offset 41 (row 1, column 1), which skips the top border row.
		// slimeList holds 128 entries, so at most 128 object-43 cells may exist.
		for (int x = 1 * 40 + 1; x < maxOffset; x++) {
			if (43 == caveObjects[x]) {
				slimeList[slimeCount++] = (short) x;
			}
		}
	}

	private boolean growAmoeba() {
		boolean result = false;

		// Masking with 3 and then incrementing cycles amoebaDir through 1..4, never 0.
		// amoebaDirOffsets therefore needs at least 5 entries, with index 0 unused.
		amoebaDir &= 3;
		amoebaDir++;

		// Only one amoeba tries to grow per call, the one at lastAmoebaIndexThatCanGrow, in one of
		// four rotating directions.
		int amoebaIndex = amoebaList[lastAmoebaIndexThatCanGrow];
		int caveNr = amoebaIndex + amoebaDirOffsets[amoebaDir];
		short obj1 = caveObjects[caveNr];
		// Growth only goes into object 0 or 8. The new cell is appended to amoebaList, so
		// amoebaCount must stay below its 368 capacity.
		if (0 == obj1 || 8 == obj1) {
			amoebaList[amoebaCount++] = (short) caveNr;
			placeCaveObject(caveNr, 22);
			// The new cell inherits the parent's flags, with trigger bits picked at random from
			// amoebaFlagTable.
			caveFlags[caveNr] = (short) setTriggerBits(
					caveFlags[amoebaIndex],
					amoebaFlagTable[random.nextInt(amoebaFlagTable.length)]);
			result = true;
		}
		return result;
	}

	private void collectDiamond() {
		numFramesSinceDiamondCollected = 0;
		int points;
		// Diamonds collected up to the requirement score diamondValue, and later ones score
		// diamondExtraValue. The comparison runs before the increment, so the diamond that meets
		// the requirement still scores the normal value.
		if (haveDiamonds < diamondsRequired) {
			points = diamondValue;
		} else {
			points = diamondExtraValue;
		}
		haveDiamonds++;

		// Equality makes this fire exactly once, on the diamond that reaches the requirement.
		// Later diamonds only play sound 18.
		if (haveDiamonds == diamondsRequired) {
			outboxActivated = true;
			backgroundCount = 4;
			playSoundIfAlive(!retroGfx ? 14 : 1, false);
		} else {
			playSoundIfAlive(18, false);
		}

		checkBonusLife();

		Paint textPaint = graphics.getSubtitlePaint();
		int initialX = getViewWidth() / 2;
		int initialY = getScreenOrientation() / 2 + (int) (2.0F * textPaint.getTextSize() / 3.0F);
		double textSize = textPaint.getTextSize();
		int scoreDigitSize = (int) graphics.getSubtitlePaint().getTextSize() / 2;
		Point screenSize = graphics.getScreenSize().getScorePosition();

		// The value takes the first free slot of 16 flying-score slots. If all are in use, no
		// flying score is shown, but the points and stats above still apply.
		for (int index = 0; index < flyingScoreValue.length; index++) {
			if (null == flyingScoreValue[index]) {
				flyingScoreValue[index] = String.valueOf(points);
				// Shorter numbers start further right, so the digits line up. For example, a
				// one-digit value shifts by two half-glyph widths, and two digits by one.
				if (points < 10) {
					initialX += scoreDigitSize * 2;
				} else if (points < 100) {
					initialX += scoreDigitSize;
				}
				flyingScoreX[index] = flyingScoreStartX[index] = initialX;
				flyingScoreY[index] = flyingScoreStartY[index] = initialY;
				// Movement and size change are split into 12 equal steps, so the score reaches the
				// score position at the target size after 12 advances.
				flyingScoreStepX[index] = (screenSize.x - flyingScoreStartX[index]) / 12.0;
				flyingScoreStepY[index] = (screenSize.y - flyingScoreStartY[index]) / 12.0;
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
		// Only bit 0 of seed 1 survives the shift and mask, giving 0x80 or 0. For example, seed 1
		// = 3 gives 0x80.
		int rnd1Shifted = (random_seed_1 << 7) & 0xff;
		int rnd2Half = ((random_seed_2 & 0xff) >> 1) & 0xff;
		int rnd2Sum = ((random_seed_2 << 7) & 0xff) + (random_seed_2 & 0xff);
		// The carry from rnd2Sum (bit 8 set) is added, then 0x13. A result of 256 or more carries
		// again into seed 1 below.
		int rnd2Next = ((rnd2Sum & 0xff00) != 0 ? 1 : 0) + (rnd2Sum & 0xff) + 0x13;

		random_seed_2 = rnd2Next & 0xff;

		// Seed 1 takes the carry out of the new seed 2, plus its old value, plus its own shifted
		// low bit.
		int rnd1Sum = ((rnd2Next & 0xff00) != 0 ? 1 : 0) + (random_seed_1 & 0xff)
				+ rnd1Shifted;
		random_seed_1 = ((rnd1Sum & 0xff) + ((rnd1Sum & 0xff00) != 0 ? 1 : 0)
				+ rnd2Half)
				& 0xff;
	}

	private void dumpAndTrimCave() {
		Log.d("BDTC", "dumping cave " + caveNum);
		StringBuilder builder = new StringBuilder();
		for (int y = 0; y < caveHeight; y++) {
			builder.setLength(0);
			builder.append("row ");
			// The row label is padded to two hex digits. For example, row 10 prints "0a".
			if (y < 16) {
				builder.append('0');
			}
			builder.append(Integer.toHexString(y));
			builder.append(": ");
			for (int x = 0; x < caveWidth; x++) {
				int obj = caveObjects[y * 40 + x];
				// Bytes are signed, so values above 127 are brought back to 0..255 before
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
		// Border rows 0 and caveHeight-1 stay at 0 in rowWidths. Sorting and taking the last
		// element gives the widest used row, and the width is that column plus one.
		for (int y = 1; y < caveHeight - 1; y++) {
			rowWidths[y] = getLastUsedColumn(y);
		}
		Arrays.sort(rowWidths);
		caveWidth = rowWidths[rowWidths.length - 1] + 1;
		int[] columnHeights = new int[caveWidth];
		// Uses the trimmed width, so only columns inside the new width count toward the height.
		for (int x = 1; x < caveWidth - 1; x++) {
			columnHeights[x] = getLastUsedRow(x);
		}
		Arrays.sort(columnHeights);
		caveHeight = columnHeights[columnHeights.length - 1] + 1;
		if (oldWidth != caveWidth || oldHeight != caveHeight) {
			Log.d("BDTC", "cave trimmed from " + oldWidth + "x" + oldHeight
					+ " to " + caveWidth + "x" + caveHeight);
		}
		// Offsets run row-major with a fixed stride of 40, whatever the caveWidth. maxOffset stops
		// scans before the last row. For example, a height of 22 gives 21*40-1 = 839.
		maxOffset = (caveHeight - 1) * 40 - 1;
	}

	private boolean isRotating() {
		// Equal start and end times mean no rotation is running, and this also guards the division
		// in getRotationAngle.
		return rotationStartTime != rotationEndTime;
	}

	private float getRotationAngle() {
		float progress = 0.0F;
		float startAngle = rotationStartAngle;
		if (isRotating()) {
			// Progress is the fraction of the rotation interval elapsed, clamped to 0..1. A start
			// before the interval gives 0, and a time past the end gives the target angle.
			float elapsed = (float) (SystemClock.elapsedRealtime() - rotationStartTime)
					/ (rotationEndTime - rotationStartTime);
			if (!(elapsed < 0.0F)) {
				progress = elapsed > 1.0F ? 1.0F : elapsed;
			}
		}
		return progress * (rotationTargetAngle - rotationStartAngle) + startAngle;
	}

	private boolean isInventoryClosed() {
		return !isInventoryOpen() && !inventoryOpening && !inventoryClosing;
	}

	private boolean isInventoryOpen() {
		return inventoryRotationTime >= 1.0 && !inventoryClosing && !inventoryOpening;
	}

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

	private void toggleInventoryItem(int p_selectedItem) {

		exploreModeLastScrollTimestamp = 0;

		// Selecting the active item again deselects it. An empty slot only plays sound 28 and
		// leaves the selection as it is.
		if (this.inventoryIndex == p_selectedItem) {
			this.inventoryIndex = -1;
			soundPlayer.requestSfx(27);
		} else if (inventory[p_selectedItem] > 0) {
			// Arming item 5 starts its countdown at 3 each time it is selected.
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

	private void convertToExplosion(int oldNr, int p_newObj) {
		StatsManager stats = BDTC.statsManager;
		byte oldObj = caveObjects[oldNr];

		// Objects 17 and 34 are never replaced by an explosion.
		if ((17 == oldObj)
				|| (34 == oldObj)
		) {
			return;
		}
		// Removing amoeba or slime only marks its list for rebuilding, since the cached index
		// lists are now stale.
		if (22 == oldObj) {
			recountAmoeba = true;
		} else if (43 == oldObj) {
			recountSlime = true;
		} else {
			if (30 == oldObj) {
				// Bit 0x80 marks an explosion from object 30, and 0x40 one from object 4. The
				// explosion kind is kept in caveFlags, because the cell itself becomes 9.
				p_newObj = (p_newObj | 0x80);
				stats.inc("total.bombs.exploded");
				stats.inc("cave.bombs.exploded");
			} else if (4 == oldObj) {
				p_newObj = (p_newObj | 0x40);
				stats.inc("total.enemies.killed");
				stats.inc("cave.enemies.killed");
				logicIterationKillCount++;
			} else if (13 == oldObj) {
				stats.inc("total.enemies.killed");
				stats.inc("cave.enemies.killed");
				logicIterationKillCount++;
			} else if (42 == oldObj) {
				stats.reset("total.caves.since.life.lost");
			}
		}
		caveObjects[oldNr] = 9;
		caveFlags[oldNr] = (short) p_newObj;
		markDirtyAround(oldNr);
	}

	private void fillCaveRange(int p_offset0, int p_start, int p_end) {
		int newObj;

		for (int y = p_start; y < p_end; y++)
			for (int x = 0; x < caveWidth; x++) {
				int index = y * 40 + x;
				// Called with firstTime false, this first write re-applies the existing object,
				// which normalises its flags before the fill decision.
				setCaveObject(p_offset0, caveObjects[index], index, false);

				newObj = initialFill;
				// The seeds advance once per cell whether or not the cell is filled. The layout
				// therefore depends on the cell count and the order of the scan.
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

				// All four slots are checked in order, and a later matching slot overrides an
				// earlier one. The last probability greater than rnd wins.
				for (int i = 0; i < 4; i++) {
					if (rnd < objProbability[i]) {
						newObj = objFill[i];
					}
				}

				// Only cells still marked -1 receive variations and border steel. Cells already
				// placed are left as they are.
				if (-1 == caveObjects[index]) {
					if (variationSeed > 0) {
						int numVariations = 0;
						if (newObj == 0) {
							numVariations = 4;
						} else if (8 == newObj) {
							numVariations = 12;
						} else if (22 == newObj) {
							numVariations = 4;
						} else if (1 == newObj) {
							numVariations = 4;
						} else if (2 == newObj) {
							numVariations = 8;
						} else if (17 == newObj) {
							numVariations = 4;
						} else if (18 == newObj) {
							numVariations = 4;
						}
						if (numVariations > 0) {
							int varRdn = (variation_random_seed_1 & 0xff) % numVariations;

							caveFlags[index] = (short) Logic.setTriggerBits(
									caveFlags[index], varRdn);
						}
					}

					// The outermost row and column of the cave are forced to object 17 with
					// trigger bits 0.
					if ((x == 0)
							|| (x == caveWidth - 1 || y == 0 || y == caveHeight - 1)) {
						newObj = 17;
						caveFlags[index] = (short) Logic.setTriggerBits(
								caveFlags[index], 0);
					}
				}

				setCaveObject(p_offset0, newObj, index, true);
			}
	}

	private void setCaveObject(int p_offset0, int p_obj, int p_idx,
			boolean p_firstTime) {

		int flagsValue = caveFlags[p_idx];

		// 0xffffffff is -1. On the first pass, only cells still holding -1 are written.
		if (p_firstTime && (caveObjects[p_idx] != 0xffffffff)) {
			return;
		}

		// Randomised tile variants only apply when p_offset0 is below 5.
		if (p_offset0 < 5) {
			// Codes 0x40 and above carry their flag value in the low 3 bits. Bit 0x20 selects
			// object 0x0d, and otherwise 0x04 is used.
			if (p_obj >= 0x40) {
				flagsValue = p_obj & 0x07;
				if ((p_obj & 0x20) == 0) {
					p_obj = 0x04;
				} else {
					p_obj = 0x0d;
				}
			}

			if (1 == p_obj)
			{
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			} else if (8 == p_obj) {
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			} else if (0 == p_obj)
			{
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			} else if (2 == p_obj) {
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(8));
			} else if (22 == p_obj) {
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			} else if (17 == p_obj) {
				flagsValue = Logic.setTriggerBits(flagsValue,
						random.nextInt(4));
			}
		}

		caveObjects[p_idx] = (byte) p_obj;
		caveFlags[p_idx] = (short) flagsValue;
	}

	private void playSoundIfAlive(int p_index, boolean force) {
		if (rockfordAlive || force) {
			soundPlayer.requestSfx(p_index);
		}
	}

	private void drawCollectedItems(Canvas canvas) {
		canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight(),
				Region.Op.REPLACE);
		Rect cameraSize = graphics.getScreenSize().getInventoryRect();
		int centerX = cameraSize.left + (cameraSize.right - cameraSize.left)
				/ 2;
		int centerY = cameraSize.top + (cameraSize.bottom - cameraSize.top)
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

			// An item is removed once it has moved up to the inventory centre line. Slot type -1
			// marks a free slot.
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
				// Alpha grows toward full as the item moves left of centre. Items right of centre
				// get a negative factor, which means alpha 0 or below.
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

	private void drawTile(Canvas canvas, int type, int offsetX, int offsetY,
			boolean extendDirt, int flags, int frcnt,
			int loc) {
		if (type < 0x00 || type >= 0x2e) {
			Log.e("BDTC", "drawTile called with index " + type);
			return;
		}

		Bitmap sourceBitmap = null;
		int srcOffsetY = 0;
		int tileWidth = graphics.getSpaceWidth();
		int tileHeight = graphics.getSpaceTileWidth();
		int targetWidth = scaledTileWidth;
		int targetHeight = scaledTileHeight;
		// Bits 10..13 of the flags select a tile variant frame, 0..15.
		int flagFrame = (flags >> 10) & 0x0f;

		switch (type) {
		case 0x00:
		case 0x29:
			if ((retroGfx && retroFlashCount > 0)) {
				sourceBitmap = graphics.getDashes();
				srcOffsetY = frameCount & 0x07;
			} else if (!retroGfx) {
				sourceBitmap = graphics.getSpace();
				srcOffsetY = (flagFrame) & 0x03;
			}
			break;

		case 0x01:
			sourceBitmap = graphics.getBoulder(retroGfx);
			// A boulder has 4 sub-frames per variant. While moving in direction 2 or 4, it counts
			// down or up across the sub-frames by frame, wrapping within 0..15.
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

		case 0x02:
			sourceBitmap = graphics.getBrickWall(retroGfx);
			srcOffsetY = flagFrame & 0x07;
			break;

		case 0x04:
		case 0x05:
		case 0x06:
		case 0x07:
			sourceBitmap = graphics.getButterfly(retroGfx);
			srcOffsetY = frameCount & 0x07;
			break;

		case 0x08:
			// Dirt shows the disappearing animation on three of every four logic frames, but only
			// in the non-retro set and only when extendDirt is set.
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

			// Dirt is scaled larger than a tile, so it is shifted up and left by half the
			// difference to stay centred on the cell.
			offsetX -= (targetWidth - scaledTileWidth) / 2;
			offsetY -= (targetHeight - scaledTileHeight) / 2;
			break;

		case 0x09:
		case 0x0a:
		case 0x0b:
		case 0x0c:
			sourceBitmap = graphics.getExplosion(retroGfx);
			srcOffsetY = (type - 0x09) * 4 + (frameCount & 0x03);
			break;
		case 0x0d:
		case 0x0e:
		case 0x0f:
		case 0x10:
			sourceBitmap = graphics.getFirefly(retroGfx);
			srcOffsetY = frameCount & 0x07;
			break;

		case 0x11:
			sourceBitmap = graphics.getSteelWall(retroGfx);
			srcOffsetY = flagFrame & 0x03;
			break;

		case 0x12:
		case 0x13:
		case 0x14:
		case 0x15:
			sourceBitmap = graphics.getDiamond(retroGfx);
			// The 7*loc term offsets the sparkle phase per location, so adjacent diamonds do not
			// animate in step.
			int diaIndex = ((frameCount + frcnt + 7 * loc)
									% Logic.diamondSequence.length);
			srcOffsetY = Logic.diamondSequence[diaIndex];
			break;

		case 0x16:
		case 0x17:
		case 0x18:
		case 0x19:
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
		case 0x1a:
		case 0x1b:
		case 0x1c:
		case 0x1d:
			sourceBitmap = graphics.getMagicWall(retroGfx);
			srcOffsetY = (frameCount & 0x07);
			break;
		case 0x1e:
			sourceBitmap = graphics.getBomb();
			srcOffsetY = (frameCount & 0x03);
			break;
		case 0x1f:
			sourceBitmap = graphics.getItemBomb();
			srcOffsetY = 0;
			break;
		case 0x20:
			sourceBitmap = graphics.getItemHammer();
			srcOffsetY = 0;
			break;
		case 0x21:
			sourceBitmap = graphics.getItemRotation();
			srcOffsetY = 0;
			break;
		case 0x22:
		case 0x23:
		case 0x24:
			sourceBitmap = outboxActivated ? graphics.getOutboxOpened(retroGfx)
					: graphics.getOutboxClosed(retroGfx);
			srcOffsetY = outboxActivated ? bounceSequence[frameCount
					% bounceSequence.length] : 0;
			break;
		case 0x25:
		case 0x26:
			sourceBitmap = graphics.getExpandingWallH(retroGfx);
			srcOffsetY = (frameCount & 0x07);
			break;
		case 0x27:
		case 0x28:
			sourceBitmap = graphics.getExpandingWallV(retroGfx);
			srcOffsetY = (frameCount & 0x07);
			break;

		case 0x2b:
			sourceBitmap = graphics.getSlime(retroGfx);
			srcOffsetY = (frameCount & 0x07);
			break;

		case 0x2c:
			sourceBitmap = graphics.getNothing();
			srcOffsetY = 0;
			break;

		default:
			break;
		}

		if (sourceBitmap != null) {
			// The clip is replaced for each tile, so a scaled dirt tile cannot draw outside its
			// own target rectangle.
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
	private transient int retroFlashCount;
}
