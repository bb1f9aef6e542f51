package net.norvalix.bdtc.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.graphics.TileLayout;
import net.norvalix.bdtc.hints.HintPage;
import net.norvalix.bdtc.hints.Trigger;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.stats.StatsManager;

/**
 * Game logic & rendering.
 */
public final class Logic implements Serializable {
	private static final int CAVE_ANNOUNCEMENT_DELAY = 3000;
	private static final int CAVE_ANNOUNCEMENT_DURATION = 5000;

	public static final int INVENTORY_SIZE = 6;

	// object types
	private static final int OBJ_DIRT = 0;
	private static final int OBJ_WALL = 17;
	private static final int OBJ_OUTBOX_CLOSED = 34;

	private static final int[] diamondFrameTable;
	private static final int[] butterflyFrameTable;
	private static final int[] diamondTileTable;
	private static final int[] boulderSteps;
	private static final int[] explosionSteps;
	private static final int[] amoebaGrowthTable;
	private static final int[] angleTable;
	private static final int[] delayTable;
	private static final int[] coordTable;

	// tile tables for the normal and the retro graphics
	private static final byte[] tileTable;
	private static final byte[] retroTileTable;

	// bit masks for the dirty table, one per position within a 16-bit word
	private static final int[] dirtyBitMasks;

	// game cave objects
	private byte[] caveObjects = new byte[1600];

	// cave triggers
	private byte[] caveTriggers = new byte[1600];
	private boolean[] triggerActivated = new boolean[256];
	private int triggerActivatedIndex;

	// hints
	private Trigger trigger;
	private HintPage triggerPage;
	private int triggerPageIndex;
	private long hintCanBeDismissedMinimumTimestamp;

	private String caveAnnouncementText;
	private long caveAnnouncementStartTime;
	private long caveAnnouncementEndTime;

	// cave dimensions
	private int caveWidth;
	private int caveHeight;

	// one dirty bit per cave position
	private short[] dirtyTable = new short[101];

	private double collectedInventoryItemStepX;
	private double collectedInventoryItemStepY;

	private int frameCount;
	private int logicFrameCount;

	// resources
	private transient Resources resources;

	// bit tiles
	private transient BitmapCache graphics;

	private transient SoundManager soundPlayer;

	// game cave to load
	private int caveNum;

	private boolean outboxActivated;

	private final int[] inventory = new int[INVENTORY_SIZE];

	private final boolean[] inventoryChanged = new boolean[INVENTORY_SIZE];

	private final static int COLLECTED_INVENTORY_ITEM_MAX_COUNT = 16;
	private final static int COLLECTED_INVENTORY_ITEM_STEP_COUNT = 12;

	private final int[] collectedInventoryItemType = new int[COLLECTED_INVENTORY_ITEM_MAX_COUNT];
	private final double[] collectedInventoryItemX = new double[COLLECTED_INVENTORY_ITEM_MAX_COUNT];
	private final double[] collectedInventoryItemY = new double[COLLECTED_INVENTORY_ITEM_MAX_COUNT];

	private transient CavePackSource cavePack;

	private transient Paint paint;

	// index of the first entry with a value from 9 to 12 in the active tile table
	private transient int specialTileIndex;

	private boolean retroGfx;

	private transient View gameView;

	private boolean isCaveObjectWalkable(int pos) {
		byte b = caveObjects[pos];
		return OBJ_DIRT == b || 8 == b || 18 == b || 31 == b || 32 == b
				|| 33 == b || (OBJ_OUTBOX_CLOSED == b && outboxActivated);
	}

	private static int setTriggerBits(int val, int triggerBits) {
		// Bits 10-13 of val hold a 4-bit trigger field; they are cleared, then refilled with the
		// low 4 bits of triggerBits, so 0x25 stores 5 (0x1400) and leaves every other bit of val
		// untouched.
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
		// At most 16 items fly at once; when all slots are busy the item is still counted but gets
		// no animation.
		for (int i = 0; i < COLLECTED_INVENTORY_ITEM_MAX_COUNT; i++) {
			if (collectedInventoryItemType[i] < 0) {
				collectedInventoryItemType[i] = itemType;
				collectedInventoryItemX[i] = startX;
				collectedInventoryItemY[i] = startY;
				// The step is shared by all flying items and recomputed on each add, so every item
				// crosses from screen centre to the wheel centre in 12 steps.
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
			// If the file cannot be deleted it is overwritten with only the signature int, so a
			// later load sees a header with no game after it.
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

			// Runs in finally, so stats are saved even when deleting or overwriting the save
			// throws.
			StatsManager.save(BDTC.statsManager, context);
		}
	}

	private void updateSpecialTileIndex() {
		byte[] table = retroGfx ? retroTileTable : tileTable;
		int i = 0;
		// Loops with no bound: the active table must hold a value from 9 to 12, or the index runs
		// past its end and throws.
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
		// Index 0 means no trigger, and each trigger fires once per cave; a negative byte is
		// skipped, so only 1 to 127 can fire.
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
		// caveNum is 1-based while the label array is 0-based.
		caveAnnouncementText = cavePack.getLabels(resources)[caveNum - 1];
		// The announcement starts 3 s from now and lasts 5 s, so it ends 8 s after this call.
		caveAnnouncementStartTime = SystemClock.elapsedRealtime()
				+ CAVE_ANNOUNCEMENT_DELAY;
		caveAnnouncementEndTime = caveAnnouncementStartTime
				+ CAVE_ANNOUNCEMENT_DURATION;
	}

	private void clearDirty(int pos) {
		// A position maps to word pos >> 4 and bit pos & 0xf, so position 37 is bit 5 of word 2;
		// 101 words cover the 1600 positions of a 40-wide cave.
		dirtyTable[pos >> 4] &= ~dirtyBitMasks[pos & 0xf];
	}

	private void showNextHint() {
		Log.d("BDTC", "showNextHint called");

		resetKeys(true);

		// The hint cannot be dismissed for one second, so a press still held does not skip the new
		// page.
		hintCanBeDismissedMinimumTimestamp = SystemClock.elapsedRealtime() + 1000;

		triggerPage = null;

		// Pre-increment skips the current page; pages for other control types are passed over, and
		// running out of pages dismisses the hint.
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

			// showBalloons and the view change below run on the handler thread, not this caller's
			// thread.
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

		if (hasTriggerPage()) {
			resetKeys(true);
			// Brings frameCount back in line with logicFrameCount after the hint ends.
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
		// Row stride is 40, so 41, 40 and 39 reach the three cells of the row above and below; pos
		// must be at least 41 from either end of the arrays or the index goes out of range.
		markDirty(pos - 41);
		markDirty(pos - 40);
		markDirty(pos - 39);
		markDirty(pos + 39);
		markDirty(pos + 40);
		markDirty(pos + 41);
	}

	private int findRowStart(int y) {
		int result = caveWidth - 1;
		// Scans from the right edge while cells are wall or closed outbox and returns the leftmost
		// such x; column 0 is never examined, and the result is caveWidth - 1 when the last cell
		// is not wall.
		for (int x = caveWidth - 1; x > 0; x--) {
			int obj = caveObjects[y * 40 + x];
			if (OBJ_WALL != obj && OBJ_OUTBOX_CLOSED != obj) {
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
		// Same scan as findRowStart, upward over a column; row 0 is never examined.
		for (int y = caveHeight - 1; y > 0; y--) {
			int obj = caveObjects[y * 40 + x];
			if (OBJ_WALL != obj && OBJ_OUTBOX_CLOSED != obj) {
				break;
			}
			result = y;
		}

		return result;
	}
}
