package net.norvalix.bdtc.controller;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import java.io.Serializable;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.graphics.TileLayout;
import net.norvalix.bdtc.hints.Align;
import net.norvalix.bdtc.hints.BalloonHint;
import net.norvalix.bdtc.hints.HintPage;
import net.norvalix.bdtc.hints.Trigger;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.stats.StatsManager;

/**
 * Game state and per-frame rules for one play session. Fields not marked transient are serialized
 * with the saved game; transient ones (sound, graphics, context, rects, callback) must be set up
 * again after a load.
 */
public final class Logic implements Serializable {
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

  private static final int[] caveCompleteFrames;

  private static final int[] firefly_frameTable;

  private static final int[] bombSteps;

  private static final int[] bonusFrames;

  private static final int[] butterflyTileTable;

  private static final boolean[] flagTable;

  private static final byte[] birthSequenceDefault;

  private static final byte[] birthSequenceRetro;

  private static final byte[] bounceSequence;

  private static final int[] amoebaFlagTable;

  private int numLives;

  private int score;

  private int cameraX;

  private int cameraY;

  private int scaledScreenWidth;

  private int scaledScreenHeight;

  private int rockfordX;

  private int rockfordY;

  private boolean keyLeft;

  private boolean keyRight;

  private boolean keyUp;

  private boolean keyDown;

  private boolean keyZoomPlus;

  private boolean keyZoomMinus;

  private boolean vibra;

  private int heartBlinkingCount;

  private int backgroundCount;

  private transient int animTick;

  private transient SoundManager soundPlayer;

  private int caveTime;

  private int countdown;

  private int caveNum;

  private int outboxX;

  private int outboxY;

  private int diamondsRequired;

  /**
   * 1600 cells: the cave grid is 40 columns wide, so a cell index is x + y * 40 (as in the birth
   * step).
   */
  private byte[] caveObjects = new byte[1600];

  private transient CavePackSource cavePack;

  private transient int[] caveAttributes;

  private transient Rect cameraRect = new Rect();

  private transient Rect caveRect = new Rect();

  private transient Rect clipRect = new Rect();

  private transient Rect bufferRect = new Rect();

  private transient Rect dpadRect = new Rect();

  private transient Context context;

  private transient BitmapCache graphics;

  private boolean caveCompleted;

  private boolean gameOver;

  private boolean retroGfx;

  private boolean exploreCaveMode;

  private GameMode gameMode;

  private int afterStep;

  private transient Paint paint;

  private int scaledTileWidth;

  private int scaledTileHeight;

  private boolean caveMasked;

  private boolean[] caveMaskedArray;

  private int caveMaskedArrayWidth;

  private int caveMaskedArrayHeight;

  private short[] caveMaskedOrder;

  private transient long lastRealtime;

  private transient Vibrator vibrator;

  private int difficulty;

  private int gameTime;

  private int caveStartScore;

  private int selectedInventoryItemTargetY;

  private int selectedInventoryItemStartY;

  private int selectedInventoryItemTargetX;

  private int selectedInventoryItemStartX;

  private int inventoryIndex;

  private boolean gameCompleted;

  private boolean rockfordMovingOnDirt;

  private transient Controller callback;

  private long exploreModeLastScrollTimestamp;

  private int frameCount;

  private int logicFrameCount;

  private int tileToDraw;

  private boolean bonusCave;

  private Trigger trigger;

  private long hintCanBeDismissedMinimumTimestamp;

  private SubState subState;

  private int triggerPageIndex;

  private HintPage triggerPage;

  private int triggerActivatedIndex;

  private int caveNumBeforeSecretCave;

  private boolean secretCavePlayed;

  private boolean playerPressedPushGrab;

  private double flyingScoreTargetSize;

  private double inventoryRotationTime;

  /**
   * One logic tick, driven by subState. Side work after the state switch (heart blink, background,
   * vibration, requested sounds) runs every tick unless the state returned early.
   */
  public final void doLogic() {

    // After 300000 ms (five minutes) without an update of lastRealtime, the screen-on flag is
    // released.
    if (SystemClock.elapsedRealtime() > lastRealtime + 300000) {
      BDTC.setScreenOn(false);
    }

    // The outro story returns before the shared tail, so no counters tick and no requested sounds
    // play.
    if (SubState.OUTRO_STORY.equals(subState)) {
      return;
    }

    if (SubState.UNCOVER.equals(subState)) {

      if (caveMasked) {

        // The mask advances only on even logic frames, so uncovering runs at half the tick rate.
        if ((logicFrameCount & 1) == 0) {
          advanceCaveUncover();
        }

        // With retro graphics the camera gets a second step when the first reports no movement.
        if (!moveCameraTowardTarget() && retroGfx) {
          moveCameraTowardTarget();
        }

      } else {

        setSubState(SubState.BIRTH);
      }
    } else if (SubState.COVER.equals(subState)) {

      // Covering first runs the mask to completion; only once the cave is fully masked does the
      // cave switch or game-over handling below run.
      if (caveMasked) {
        if ((logicFrameCount & 1) == 0) {
          advanceCaveUncover();
        }
        updateFrame();
      } else if (gameOver) {

        // Game over: clear the state and let the controller save before the fields are reset.
        setSubState(null);
        callback.save();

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

        // Remembered so the cave announcement shows only when the cave number really changed.
        int caveNum1 = caveNum;
        if (caveCompleted) {
          // Stats count the cave as completed only if Rockford is standing on the outbox.
          if (rockfordX == outboxX && rockfordY == outboxY) {
            BDTC.statsManager.markCaveCompleted(cavePack, caveNum, difficulty);
          }
          BDTC.statsManager.set("last.cave.score", score - caveStartScore);
          Log.d("BDTC", "score=" + score);
          numLives += 1;
          caveNum += 1;

          // Secret cave has index getCount() + 1; after caveNum += 1 it equals getCount() + 2,
          // which means the secret cave just ended, so play resumes at the saved cave.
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

        // Errors while restarting are only logged; the state still moves to UNCOVER.
        try {
          restartCave();
        } catch (Exception e) {
          Log.e("BDTC", "error", e);
        }

        if (caveNum != caveNum1) {

          showCaveAnnouncement();
        }

        setSubState(SubState.UNCOVER);
      }
    } else if (SubState.BIRTH.equals(subState)) {
      boolean mc = moveCameraTowardTarget();
      if (!mc) {
        if (retroGfx) {
          mc = moveCameraTowardTarget();
        }
        // Once the camera has arrived, the frame counter is cut to its low two bits so the birth
        // sequence starts near its beginning.
        logicFrameCount &= 0x3;
      }

      byte[] borrowedFrameSequence;
      if (retroGfx) {
        borrowedFrameSequence = birthSequenceRetro;
      } else {
        borrowedFrameSequence = birthSequenceDefault;
      }

      // The birth animation is read from a byte table indexed by logic frame, and the tile is
      // written straight into Rockford's cell.
      int idx = logicFrameCount % borrowedFrameSequence.length;
      tileToDraw = borrowedFrameSequence[idx];
      int ri = rockfordX + rockfordY * 40;
      caveObjects[ri] = (byte) tileToDraw;
      if (tileToDraw >= 9 && tileToDraw <= 12) {
        Log.i("BDTC", "birth explosion: tile=" + tileToDraw + "  fc=" + frameCount
                + "  fc&3=" + (frameCount & 3));
      }
      if (idx == animTick) {
        playSoundIfAlive(1, false);
      }
      // Tile 42 ends the birth only after the camera has moved this tick; a life is spent here and
      // any hint trigger at the birth cell is checked.
      if (mc && 42 == tileToDraw) {
        numLives -= 1;
        setSubState(SubState.GAMEPLAY);
        Log.d("BDTC", "rockford is born, checking trigger");
        activateTrigger(ri);
        Log.d("BDTC", "hintDisplayed=" + hasTriggerPage());
      }
      if (mc) {
        updateFrame();
      }

    } else if (SubState.GAMEPLAY.equals(subState)) {

      if (hasTriggerPage()) {
        // A zero timestamp means the hint may be dismissed now by any direction key. Otherwise
        // keys are cleared once the delay has passed, so a key held from before the hint does not
        // dismiss it.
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

        // A pending trigger is handled only when the low two bits of the frame count are 3, so
        // hints open on a fixed phase of the four-frame cycle.
        if (triggerActivatedIndex > 0 && 3 == (logicFrameCount & 3)) {

          int ri = triggerActivatedIndex;
          if (Options.getInstance().shouldDisplayHint(cavePack, ri)) {
            trigger = BDTC.hintManager.getHintSet(cavePack).getTrigger(ri);
            // A missing or empty trigger is replaced by a one-page error balloon so the hint flow
            // still runs.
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
            // A negative level shows the hint at every difficulty; otherwise only at the matching
            // one.
            if ((level < 0) || (difficulty == level)) {
              triggerPageIndex = -1;
              showNextHint();

              Options.getInstance().setHintDisplayed(cavePack, ri);

              rockfordMovingOnDirt = false;
            }
          }
          // Runs whether or not a hint was shown, so the trigger fires only once.
          clearRockfordCell();
          triggerActivatedIndex = 0;

        } else {

          updateFrame();

          if (exploreCaveMode) {
            // Explore-mode scroll step is a quarter tile per tick. Only one key acts per tick,
            // with up taking priority.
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
          // Subtracting -1 adds one life when the last cave of the pack is finished.
          numLives -= -1;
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

        // Remaining time is counted into the score with a growing step. The step is capped by the
        // remaining time, so the time never goes below zero. Example: 10 left, step 4 gives score
        // +4 and 6 left.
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
          // While points are counting up the delay stays at 32 ticks; covering starts 32 idle
          // ticks after the last change.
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

  /**
   * Changes the zoom while keeping the tile at the screen center fixed. The center is stored in
   * tile units before the resize and turned back into pixels after it.
   */
  public final void doZoom(double zoomStep) {
    double rcx = (scaledScreenWidth / (double) 2 + cameraX) / scaledTileWidth;
    double rcy = (scaledScreenHeight / (double) 2 + cameraY) / scaledTileHeight;

    Options options = Options.getInstance();
    double z = getZoomFactor();
    z += zoomStep;
    // Zoom is kept in the range 0.75 to 1.0.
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

  /**
   * Maps a touch on the d-pad to 1 up, 2 down, 3 left, 4 right, or 0. The dead zone is a square of
   * 17% of the half width around the center.
   */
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
        // Uses the height for the second diagonal, so the split is exact only for a square pad.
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

  /**
   * Each key area is tested in order up, down, left, right; the first hit wins if they overlap.
   */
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

  /**
   * Sizes the cover/uncover mask grid and, when resetGame is set, starts a new game with 3 lives
   * and score 0.
   */
  public final void init(boolean resetGame) {
    controlTypeChanged();

    int tw = graphics.getSpaceWidth();
    int th = graphics.getSpaceTileWidth();

    int size = 0;

    int n = 0;

    n = getViewWidth();
    size = n / (tw / 2);

    n = getScreenOrientation();
    n = n / (th / 2);

    int dots = 0;

    // Grows the cell count until cells placed at 0.75 of a half tile cover the whole view width;
    // the same is then done for the height.
    dots = (int) ((size * (tw * 0.75 / 2)));
    while (dots < getViewWidth()) {
      size++;
      dots = (int) ((size * (tw * 0.75 / 2)));
    }

    dots = (int) ((n * (th * 0.75 / 2)));
    while (dots < getScreenOrientation()) {
      n++;
      dots = (int) ((n * (th * 0.75 / 2)));
    }

    // Both sides take the larger count, so the mask grid is square.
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
    return SubState.GAMEPLAY.equals(subState) && isRockfordSafe() && getRemainingTime() > 0 && !caveCompleted && !gameOver && isInventoryIdle();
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
    return caveRect.contains(x, y);
  }

  public final boolean isInsideVirtualKeyLeft(int x, int y) {
    return clipRect.contains(x, y);
  }

  public final boolean isInsideVirtualKeyRight(int x, int y) {
    return bufferRect.contains(x, y);
  }

  public final boolean isInsideVirtualKeyUp(int x, int y) {
    return cameraRect.contains(x, y);
  }

  /**
   * Handles touch down only; move events must be filtered out before this call. Returns true when
   * the touch was used.
   */
  public final boolean onTouch(int x, int y, int action) {
    if (MotionEvent.ACTION_MOVE == action) {
      throw new RuntimeException("onTouch() can never be called with MotionEvent.ACTION_MOVE!");
    }

    if (action == MotionEvent.ACTION_DOWN) {

      // While a hint is shown, any touch acts as a key press to dismiss it.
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
          Rect zoomMinusRect = layout.getCounterRect();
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

        zoomMinusHit = Options.getInstance().isZoomEnabled() && graphics.getScreenSize().getCounterRect().contains(x, y);
        if (zoomMinusHit) {
          setKeyZoomMinus();
          return true;
        }
      }

      if (isInventoryOpen()) {

        // Each inventory slot toggles its item. If the item is now selected, the menu closes and
        // the item's animation is set to fly from the slot to the center rect.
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

          // Push-grab is tracked on every hit of this slot, so a second tap clears it.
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

      // Tapping the center with an item selected and the inventory idle cancels the item.
      if (inventoryIndex >= 0 && isInventoryIdle() && graphics.getScreenSize().getCenterRect().contains(x, y)) {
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

}
