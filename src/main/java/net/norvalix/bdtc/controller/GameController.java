/*
 * Runs the game on one background thread. Each pass of the loop takes the input that the UI thread
 * queued, advances the current screen, draws a frame to the surface and then waits until the frame
 * period is over. Screens run through a logo sequence, a poster shown while bitmaps and sounds
 * load, the menus and gameplay, and state and subState choose what is updated and drawn. Menu
 * callbacks store an item id in pendingMenuItem, and doLogicMenu acts on it on the next tick.
 * Logic holds the cave; this class routes touch, key and trackball input to it and handles the end
 * of a game, high scores and leaderboard submission.
 */
package net.norvalix.bdtc.controller;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Debug;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextPaint;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.CavePackPurchaseListener;
import com.att.widgets.lib.button.SegmentedTextToggleButton;
import com.att.widgets.lib.control.SliderControl;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.CurrentUser;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.xml.parsers.ParserConfigurationException;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.achievements.AchievementChecker;
import net.norvalix.bdtc.cavepacks.Bdvol1CavePack;
import net.norvalix.bdtc.cavepacks.BdVol2CavePack;
import net.norvalix.bdtc.cavepacks.BdckitCavePack;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.constants.Constants;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.graphics.TileLayout;
import net.norvalix.bdtc.input.InputEvent;
import net.norvalix.bdtc.input.KeyInputEvent;
import net.norvalix.bdtc.input.MotionInputEvent;
import net.norvalix.bdtc.input.TouchInputEvent;
import net.norvalix.bdtc.util.Step;
import net.norvalix.bdtc.menu.Menu;
import net.norvalix.bdtc.menu.MenuListener;
import net.norvalix.bdtc.model.ControlType;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.model.MenuItem;
import net.norvalix.bdtc.model.Options;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.stats.AnonymousUsageStatistics;
import net.norvalix.bdtc.textpage.TextPage;
import net.norvalix.bdtc.view.Fireworks;

import org.xml.sax.SAXException;

/**
 * Serves as the activity-facing Controller, the menu and purchase listener, and the Step callback
 * for load progress, and is itself the Runnable for the game loop thread started by startThread.
 */
public final class GameController implements CavePackPurchaseListener, Runnable, Controller, MenuListener, Step {

    /**
     * Ring of the last eight one-second frame rates measured during gameplay. A zero marks an
     * empty slot, and an average is reported only when at least four slots hold a sample.
     */
    private final int[] fpsSamples = new int[8];
    /**
     * Top-level screen. It is package-private so that OpenFeintCallbacks can check whether the
     * main menu is showing.
     */
    State state;
    /**
     * Set through setSubState. Several branches read this copy, and others ask logic directly for
     * its sub-state.
     */
    private SubState subState;
    private SurfaceHolder surfaceHolder;
    Context context;
    private BitmapCache bitmapCache;
    private Resources resources;
    private Logic logic;
    private SoundManager soundManager;
    /**
     * nextTickTime holds the time of the last tick, so the next tick's elapsed seconds are now
     * minus this. unpause and run push it 100 ms ahead, so no tick runs until then.
     */
    private long lastFpsSampleTime, nextTickTime, lastAchievementCheckTime;
    /**
     * lastTouchX and lastTouchY hold the last tracked touch position, and -1 means no touch is
     * being tracked, for example after a touch that logic consumed.
     */
    private int lastFpsFrameCount, caveNumber = 0, surfaceWidth, lastTouchX,
            lastTouchY, fpsSampleIndex, lastPointerAction;
    /**
     * A lastPinchDistance of 0 means no pinch is in progress. lastPointerX and lastPointerY hold
     * the packed pointer coordinates of the previous motion event, used to drop repeats.
     */
    private float lastPinchDistance = 0, lastPointerX, lastPointerY;
    private boolean menusBuilt;
    /**
     * x position of the scrolling label text. It moves left over time and is reset to the surface
     * width by resize and on wrap-around.
     */
    private double labelOffset;
    private String fpsText;
    private int labelWidth;
    /**
     * running and threadFinished are read by join to wait for the loop. stopRequested ends the
     * loop at its next pass. posterPending makes the logo sequence jump straight to the poster
     * after a tap.
     */
    private boolean running, stopRequested, threadFinished, posterPending;
    private Bitmap logoBitmap;
    private String logoCaption;
    private String logoUrl;
    /**
     * Seconds left on the current logo or poster. It drives both the screen change, at zero or
     * below, and the fade-in and fade-out alpha when drawn.
     */
    private double logoTimer;
    private Activity activity;
    private AchievementChecker achievementChecker;
    private final Runnable creditsScroller;
    /**
     * While true, the loop draws only the OpenFeint logo instead of the current screen.
     * OpenFeintCallbacks and gameplayFinished set it.
     */
    boolean dashboardOpen;
    private Paint smallPaint, titlePaint, highlightPaint, hudPaint;
    /**
     * Non-null while a text page is showing. onBackClicked and onForwardClicked call attachView on
     * it and then drop it.
     */
    TextPage textPage;

    /**
     * pendingMenuItem holds the id of the menu item waiting to be handled, or -1 for none.
     * menuToggleIndex holds the segment or slider position chosen with it.
     */
    private int pendingMenuItem, menuToggleIndex;
    Menu mainMenu;
    private Menu pauseMenu, settingsMenu, caveSelectMenu, cavePackMenu, confirmMenu;
    /**
     * returnMenu is the menu that settings or a confirmation goes back to on Back. It is also how
     * the music setting tells the main menu apart from a game in progress.
     */
    private Menu gameModeMenu, returnMenu, currentMenu;
    private SegmentedTextToggleButton clickedToggle;
    /**
     * confirmReturnItem remembers which item (42 or 4096) a confirmation is for. loadProgress is
     * -1 before loading, 1 to loadProgressMax while loading, and -2 once the bar is hidden.
     * frameCounter counts drawn frames for the frame-rate sample.
     */
    private int confirmReturnItem, loadProgress, loadProgressMax, frameCounter;
    private CavePackSource cavePack;
    /**
     * Tells startGame whether to load the saved game or build a new Logic from the chosen pack,
     * cave, mode and difficulty.
     */
    private boolean resumeSavedGame = false;
    /**
     * Filled by onKeyDown, onKeyUp, onTouch and onTrackball on the UI thread and drained by
     * processEvents on the loop thread, so every access holds the queue's own lock.
     */
    private final Queue eventQueue = new LinkedList();
    /**
     * Maps a menu caption to the index of the item last clicked in it. getSelectedIndex returns 0
     * for a menu with no entry.
     */
    private final Map menuSelections = new HashMap();
    private Fireworks fireworks;

    /**
     * One finger tracked in virtual-key control. direction is the key it last pressed: 0 for none,
     * then 1 to 4 for up, down, left and right, matching the setKey calls below.
     */
    private static final class TouchPoint {
        int id;
        int x;
        int y;
        int direction;

        public TouchPoint(final int id, final int x, final int y) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.direction = 0;
        }
    }

    /**
     * Fingers down in virtual-key control, in order. The last element is the finger whose
     * direction is pressed, and a finger that moves onto a new key is moved to the end.
     */
    private List touchPoints = new ArrayList(5);

    /**
     * Builds the shared bitmap cache, sound manager and achievement checker, and creates a Logic
     * for the first cave set so that resize and setVibrator have a target before any game starts.
     */
    public GameController(final SurfaceHolder surfaceholder,
            final Context context) {
        creditsScroller = new TextScroller(this);
        surfaceHolder = surfaceholder;
        this.context = context;
        resources = context.getResources();
        bitmapCache = new BitmapCache(resources, this);
        soundManager = new SoundManager(context, this);
        achievementChecker = new AchievementChecker(soundManager);
        // The first achievement check is due 30 seconds after construction. After that, checks run
        // every 10 seconds from doTick.
        lastAchievementCheckTime = SystemClock.elapsedRealtime() + 20000L;
        logic = new Logic(context, this, resources, bitmapCache, soundManager,
                BDTC.caveSets[0]);
    }

    /**
     * Linear search by pointer id. It returns null when the pointer is not tracked, in which case
     * the caller's touchPoints.remove(null) removes nothing.
     */
    private TouchPoint findTouchPoint(final int pointerId) {
        for (Iterator iterator = touchPoints.iterator(); iterator.hasNext();) {
            final TouchPoint touchpoint = (TouchPoint) iterator.next();
            if (touchpoint.id == pointerId) {
                return touchpoint;
            }
        }

        return null;
    }

    /**
     * Only builds the menu; the caller shows it with setMenu. Yes has id 50 and No has id 4096, so
     * No goes through the same Back handling as elsewhere.
     */
    private void showConfirmation(final String s) {
        confirmMenu = new Menu(activity, resources
                .getString(R.string.Confirmation),
                0, this, this);
        confirmMenu.setText(s);
        confirmMenu.addMenuItem(new MenuItem(50, resources
                .getString(R.string.Yes)));
        confirmMenu.addMenuItem(new MenuItem(
                4096, resources
                        .getString(R.string.No)));
    }

    private void showTextPage(final String s, final InputStream inputstream,
            final int i) {
        textPage = new TextPage(activity, bitmapCache, s, inputstream, i);
        textPage.show();
    }

    /**
     * Switches the visible menu, or passing null hides the current one. The previous menu is
     * hidden here only when clearing to null, and a non-null menu is laid out each time it is set.
     */
    void setMenu(final Menu menu1) {
        Log.d("BDTC", (new StringBuilder()).append("setting menu to: ")
                .append(menu1).toString());
        if (currentMenu != null && menu1 == null) {
            currentMenu.hide();
        }
        currentMenu = menu1;
        if (currentMenu != null) {
            currentMenu.layoutMenu();
        }
        // Heap use is logged one second later on the main thread's handler, after the new screen
        // has had time to allocate.
        BDTC.handler.postDelayed(new Runnable() {

            @Override
            public final void run() {
                GameController.logHeapInfo();
            }
        }, 1000L);
    }

    /**
     * Built again for each cave choice, because the difficulty toggle depends on the chosen pack.
     */
    private void buildGameModeMenu() {
        gameModeMenu = new Menu(activity, resources
                .getString(R.string.MenuName_GameModeDifficulty),
                3, this, this);
        final MenuItem menuitem = new MenuItem(10, resources
                .getString(R.string.GameMode));
        menuitem.addToggle(resources.getString(R.string.Classic));
        menuitem.addToggle(resources.getString(R.string.Zen));
        gameModeMenu.addMenuItem(menuitem);
        // getStride is used as the number of difficulty levels. Each level gets one label,
        // starting from Beginner.
        final int levelCount = cavePack.getStride();
        if (levelCount > 1) {
            final MenuItem menuitem1 = new MenuItem(11, resources
                    .getString(R.string.Difficulty));
            final String labels[] = {
                    resources.getString(R.string.Beginner),
                    resources.getString(R.string.Intermediate),
                    resources.getString(R.string.Advanced),
                    resources.getString(R.string.Expert),
                    resources.getString(R.string.Master)};
            for (int j = 0; j < levelCount; j++) {
                menuitem1.addToggle(labels[j]);
            }

            gameModeMenu.addMenuItem(menuitem1);
        } else {
            // With only one level there is no difficulty toggle, so difficulty is set to 0 to
            // match that level.
            Options.getInstance().setDifficulty(0);
        }
        gameModeMenu.addMenuItem(new MenuItem(4096,
                resources.getString(R.string.Back), true, false));
    }

    /**
     * Logs heap use in megabytes; each figure is divided by 1048576, the number of bytes in one
     * MB.
     */
    private static void logHeapInfo() {
        Log.i("BDTC", "----- heap info -----");
        Runtime runtime = Runtime.getRuntime();
        Log.i("BDTC", (new StringBuilder()).append("jvm heap used:     ")
                .append((runtime.totalMemory() - runtime
                        .freeMemory()) / 1048576F).append(" MB").toString());
        float heapSize = Debug.getNativeHeapSize() / 1048576F;
        float allocated = Debug.getNativeHeapAllocatedSize() / 1048576F;
        Log.i("BDTC", (new StringBuilder()).append("native heap used:  ")
                .append(allocated).append("/").append(heapSize + allocated).append(" MB")
                .toString());
    }

    /**
     * Continue is offered only when a saved game exists, so the menu is rebuilt wherever saving or
     * deleting may have changed that.
     */
    final void buildMainMenu() {
        mainMenu = new Menu(activity, resources
                .getString(R.string.MenuName_MainMenu), 0,
                this, this);
        if (Logic.saveGameExists(context)) {
            mainMenu.addMenuItem(new MenuItem(0,
                    resources.getString(R.string.ContinueGame), true));
        }
        mainMenu.addMenuItem(new MenuItem(1, resources
                .getString(R.string.NewGame)));
        mainMenu.addMenuItem(new MenuItem(2, resources
                .getString(R.string.Help)));
        mainMenu.addMenuItem(new MenuItem(3,
                resources.getString(R.string.Settings)));
        mainMenu.addMenuItem(new MenuItem(4,
                resources.getString(R.string.OpenFeint)));
        mainMenu.addMenuItem(new MenuItem(5, resources
                .getString(R.string.About)));
        mainMenu.addMenuItem(new MenuItem(4096, resources
                .getString(R.string.Quit)));
    }

    /**
     * Item ids are 64 plus the pack's index in BDTC.caveSets, which doLogicMenu turns back into
     * the index. The third argument passes whether the pack is already purchased.
     */
    private void buildCavePackMenu() {
        cavePackMenu = new Menu(activity, resources
                .getString(R.string.MenuName_CavePack),
                1, this, this);
        for (int i = 0; i < BDTC.caveSets.length; i++) {
            final CavePackSource caveset = BDTC.caveSets[i];
            cavePackMenu.addMenuItem(new MenuItem(64 + i, caveset
                    .getName(resources), caveset.checkPurchase(BDTC.instance)));
        }

        for (int j = 0; j < 10; j++) {
            cavePackMenu.addMenuItem(new MenuItem(4096,
                    resources.getString(R.string.Back), true, false));
        }
    }

    /**
     * Lists the caves of the current pack. Item ids keep the raw cave index, so labels and ids can
     * differ when caves are skipped.
     */
    private void buildCaveSelectMenu() {
        caveSelectMenu = new Menu(activity, resources
                .getString(R.string.MenuName_CaveSelection),
                1, this, this);
        final String caveNames[] = cavePack.getLabels(resources);
        final boolean unlockedCaves[] = cavePack.getRevealedFlags();
        final int caveTypes[] = cavePack.getSpecialFlags();
        Log.d("BDTC", (new StringBuilder()).append("caveNames: ")
                .append(Arrays.toString(caveNames)).toString());
        Log.d("BDTC",
                (new StringBuilder()).append("caveNames.length: ")
                        .append(caveNames.length).toString());
        Log.d("BDTC",
                (new StringBuilder()).append("caveTypes: ")
                        .append(Arrays.toString(caveTypes)).toString());
        Log.d("BDTC",
                (new StringBuilder()).append("caveTypes.length: ")
                        .append(caveTypes.length).toString());
        Log.d("BDTC",
                (new StringBuilder()).append("unlockedCaves: ")
                        .append(Arrays.toString(unlockedCaves)).toString());
        Log.d("BDTC", (new StringBuilder())
                .append("unlockedCaves.length: ").append(unlockedCaves.length)
                .toString());
        // i counts only the caves listed and gives the label, while j is the raw index used for
        // the id, the unlock flag and the completion lookup.
        int i = 0;
        for (int j = 0; j < caveNames.length; j++) {
            // Caves whose special flag is 1 or 2 are not listed.
            if (1 == caveTypes[j] || 2 == caveTypes[j]) {
                continue;
            }
            final String s;
            // These three packs label caves with letters: i = 0 gives 'A' (65), i = 1 gives 'B'.
            // Other packs use numbers starting at 1.
            if (cavePack instanceof Bdvol1CavePack
                    || cavePack instanceof BdVol2CavePack
                    || cavePack instanceof BdckitCavePack) {
                s = String.valueOf((char) (i + 65));
            } else {
                s = String.valueOf(i + 1);
            }
            // Example: flags [0, 1, 0] list cave 0 as id 256 with label A and cave 2 as id 258
            // with label B. Choosing B gives caveNumber 258 + 1 - 256 = 3.
            final MenuItem menuitem = new MenuItem(256 + j, s, unlockedCaves[j]);
            // One completed flag per difficulty level, looked up with the 1-based cave number j +
            // 1.
            final boolean completed[] = new boolean[cavePack.getStride()];
            for (int k = 0; k < completed.length; k++) {
                completed[k] = BDTC.statsManager.isCaveCompleted(cavePack, j + 1,
                        k);
            }

            menuitem.setCaveCompleted(completed);
            caveSelectMenu.addMenuItem(menuitem);
            i++;
        }

        caveSelectMenu.addMenuItem(new MenuItem(4096,
                resources.getString(R.string.Back), true, false));
        for (int l = 0; l < 16; l++) {
            caveSelectMenu.addMenuItem(new MenuItem(4096,
                    resources.getString(R.string.Back), true, false));
        }

    }

    /**
     * Drains the whole queue on each tick. Each event is polled under the lock but handled outside
     * it, so the UI thread can keep queuing while handling runs.
     */
    private void processEvents() {
        do {
            final InputEvent inputevent;
            synchronized (eventQueue) {
                inputevent = (InputEvent) eventQueue.poll();
            }
            if (null == inputevent) {
                return;
            }
            if (inputevent instanceof KeyInputEvent) {
                final KeyInputEvent keyEvent = (KeyInputEvent) inputevent;
                final int keyCode = keyEvent.getKeyCode();
                // Key presses are routed by screen. A key release only matters during the game,
                // where it releases every key.
                if (keyEvent.isDown()) {
                    if (State.MAIN_MENU.equals(state)) {
                        // In any main-screen menu, Back becomes item 4096, which doLogicMenu reads
                        // as Quit on the main menu and as Back or No elsewhere.
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            if (mainMenu == currentMenu) {
                                pendingMenuItem = 4096;
                            } else if (confirmMenu == currentMenu) {
                                pendingMenuItem = 4096;
                            } else {
                                pendingMenuItem = 4096;
                            }
                        }
                    } else if (State.INTRO_STORY.equals(state)
                            || State.HELP.equals(state)
                            || State.CREDITS.equals(state)) {
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            onBackClicked();
                        }
                    } else if (SubState.PAUSED_MENU.equals(subState)) {
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            // Back on the pause menu acts as Continue (40). In a menu opened from
                            // it, Back means item 4096.
                            if (pauseMenu == currentMenu) {
                                pendingMenuItem = 40;
                            } else if (confirmMenu == currentMenu) {
                                pendingMenuItem = 4096;
                            } else {
                                pendingMenuItem = 4096;
                            }
                        }
                    } else if (State.GAME.equals(state)) {
                        if (KeyEvent.KEYCODE_DPAD_UP == keyCode) {
                            logic.setKeyUp();
                        } else if (KeyEvent.KEYCODE_DPAD_DOWN == keyCode) {
                            logic.setKeyDown();
                        } else if (KeyEvent.KEYCODE_DPAD_LEFT == keyCode) {
                            logic.setKeyLeft();
                        } else if (KeyEvent.KEYCODE_DPAD_RIGHT == keyCode) {
                            logic.setKeyRight();
                        } else if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode) {
                            // The centre key acts as a release (action 1) at the middle of the
                            // screen.
                            final TileLayout tilelayout = bitmapCache
                                    .getScreenSize();
                            logic.onTouch(tilelayout.getWidth() / 2, tilelayout
                                    .getHeight() / 2, 1);
                        } else if (KeyEvent.KEYCODE_MENU == keyCode) {
                            // Menu pauses the game, except while the outro story is showing.
                            if (!SubState.OUTRO_STORY.equals(subState)) {
                                logic.setPaused(true);
                            }
                        }
                    }
                } else if (State.GAME.equals(state)) {
                    // clearKeys(false) is passed the same argument as on touch release in every
                    // control mode except cave exploring.
                    logic.clearKeys(false);
                }
                continue;
            }
            // Trackball events, which onTrackball queues as TouchInputEvent, are left out here and
            // handled in the branch below.
            if (inputevent instanceof MotionInputEvent && !(inputevent instanceof TouchInputEvent)) {
                final MotionInputEvent motionEvent = (MotionInputEvent) inputevent;
                float packedX = 0.0F;
                float packedY = 0.0F;
                // Folds every pointer's coordinates into one float per axis, base 4096, so a whole
                // event can be compared with the last one. Example: two pointers at x 100 and 200
                // give 100 * 4096 + 200 = 409800.
                for (int j = 0; j < motionEvent.getPointerCount(); j++) {
                    packedX = packedX * 4096F + motionEvent.getX(j);
                    packedY = packedY * 4096F + motionEvent.getY(j);
                }

                boolean repeated;
                if (motionEvent.getAction() == lastPointerAction
                        && packedX == lastPointerX && packedY == lastPointerY) {
                    repeated = true;
                } else {
                    repeated = false;
                }
                // repeated events with the same action and pointer positions are skipped
                if (!repeated) {
                    lastPointerAction = motionEvent.getAction();
                    lastPointerX = packedX;
                    lastPointerY = packedY;
                    // On the logo screens a tap only shortens the display; it is not passed on.
                    if (State.FSS_LOGO.equals(state)
                            || State.IC_LOGO.equals(state)
                            || State.OF_LOGO.equals(state)
                            || State.POSTER.equals(state)) {
                        // A tap counts only while more than 0.5 s is left. It then sets the timer
                        // to 0.5 s, so the fade-out still plays.
                        if (logoTimer > 0.5D) {
                            if (State.POSTER.equals(state)) {
                                // The poster can be cut short only once all bitmaps and sounds are
                                // loaded.
                                if (bitmapCache.isLoaded() && soundManager.isLoaded()) {
                                    logoTimer = 0.5D;
                                }
                            } else {
                                logoTimer = 0.5D;
                                // state is never POSTER in this branch, so posterPending becomes
                                // true and the sequence goes straight to the poster when this logo
                                // ends, skipping the other logos.
                                posterPending = !State.POSTER.equals(state);
                            }
                        }
                    } else if (!State.MAIN_MENU.equals(state)
                            && !State.HELP.equals(state)
                            && !State.CREDITS.equals(state)
                            && !State.INTRO_STORY.equals(state)) {
                        // Gameplay touches are ignored while the outro, the zen notice or the
                        // pause menu is showing.
                        if (State.GAME.equals(state)
                                && !SubState.OUTRO_STORY.equals(subState)
                                && !SubState.ZEN_NEEDS_UNLOCKS.equals(subState)
                                && !SubState.PAUSED_MENU.equals(subState)) {
                            final ControlType controltype = Options
                                    .getInstance().getControlType();
                            // In cave-explore mode two fingers zoom and one finger drags the view,
                            // whatever control type is set.
                            if (logic.isExploreCaveMode()) {
                                final int action = motionEvent.getAction();
                                final float actionX = motionEvent.getActionX();
                                final float actionY = motionEvent.getActionY();
                                if (State.GAME.equals(state)
                                        && SubState.GAMEPLAY.equals(logic
                                                .getSubState())) {
                                    // The zoom changes by 1/64 per event as the finger gap shrinks
                                    // or grows. A gap going from 200 to 190 px gives
                                    // doZoom(-0.015625).
                                    if (motionEvent.getPointerCount() == 2) {
                                        final float dx = motionEvent
                                                .getX(0)
                                                - motionEvent.getX(1);
                                        final float dy = motionEvent
                                                .getY(0)
                                                - motionEvent.getY(1);
                                        final float distance = (float) Math.sqrt(dy
                                                * dy + dx * dx);
                                        // The first two-finger event only records the distance and
                                        // cancels any one-finger drag, so lifting a finger back to
                                        // one does not scroll.
                                        if (lastPinchDistance == 0.0F) {
                                            lastTouchY = lastTouchX = -1;
                                        } else if (distance < lastPinchDistance) {
                                            logic.doZoom(-0.015625D);
                                        } else if (distance > lastPinchDistance) {
                                            logic.doZoom(0.015625D);
                                        }
                                        lastPinchDistance = distance;
                                    } else {
                                        lastPinchDistance = 0.0F;
                                        // This code treats action 0 as the start of a touch, 1 as
                                        // its end and 2 as movement. If logic uses the touch, no
                                        // drag is tracked.
                                        if (action == 0) {
                                            final int touchX = (int) actionX;
                                            final int touchY = (int) actionY;
                                            if (logic.onTouch(touchX, touchY, action)) {
                                                lastTouchY = lastTouchX = -1;
                                            } else {
                                                lastTouchX = touchX;
                                                lastTouchY = touchY;
                                            }
                                        } else if (1 == action) {
                                            logic.clearKeys(true);
                                            lastTouchY = lastTouchX = -1;
                                        } else if (2 == action) {
                                            // Scrolls by the finger's travel since the last event,
                                            // in the opposite direction. Moving from (100, 200) to
                                            // (90, 230) calls scrollCave(10, -30).
                                            if (-1 != lastTouchX
                                                    && -1 != lastTouchY) {
                                                final int touchX = (int) actionX;
                                                final int touchY = (int) actionY;
                                                logic.scrollCave(lastTouchX - touchX,
                                                        lastTouchY - touchY);
                                                logic
                                                        .updateExploreModeLastScrollTimestamp();
                                                lastTouchX = touchX;
                                                lastTouchY = touchY;
                                            }
                                        }
                                    }
                                }
                            } else if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED
                                    .equals(controltype)
                                    || ControlType.VIRTUAL_KEYS_LEFT_HANDED
                                            .equals(controltype)) {
                                // Virtual keys keep a list of fingers so that several can be down
                                // at once. Actions 0 and 5 add a finger, 1 and 6 remove one, and 2
                                // updates every tracked position.
                                final int action = motionEvent.getAction();
                                final int x = (int) motionEvent.getActionX();
                                final int y = (int) motionEvent.getActionY();
                                if (State.GAME.equals(state)
                                        && SubState.GAMEPLAY.equals(subState)) {
                                    switch (action) {
                                    case 0:
                                    case 5:
                                        touchPoints.add(new TouchPoint(
                                                motionEvent
                                                        .getActionPointerId(),
                                                x, y));
                                        break;

                                    case 1:
                                    case 6:
                                        touchPoints.remove(findTouchPoint(
                                                motionEvent
                                                        .getActionPointerId()));
                                        break;

                                    case 2:
                                        for (int index = 0; index < motionEvent
                                                .getPointerCount(); index++) {
                                            final TouchPoint point = findTouchPoint(motionEvent
                                                    .getPointerId(index));
                                            if (point != null) {
                                                point.x = (int) motionEvent
                                                        .getX(index);
                                                point.y = (int) motionEvent
                                                        .getY(index);
                                            }
                                        }

                                        break;
                                    }
                                    // A new finger starts with direction 0, so the first key it
                                    // touches counts as a change. Example: one finger on left sets
                                    // its direction to 3 and presses left. A second finger landing
                                    // on up is then the first changed point, so it gets direction
                                    // 1, moves to the end of the list and up is pressed.
                                    if (!touchPoints.isEmpty()) {
                                        boolean onKey = false;
                                        TouchPoint active = (TouchPoint) touchPoints
                                                .get(touchPoints.size() - 1);
                                        boolean changed = false;
                                        Iterator iterator = touchPoints
                                                .iterator();
                                        // Stops at the first finger whose key differs from its
                                        // stored direction. Before the new direction is taken on,
                                        // the old one is released. Fingers that stay on the same
                                        // key only become the active one. Any other changed
                                        // fingers are handled by later events.
                                        do {
                                            if (!iterator.hasNext()) {
                                                break;
                                            }
                                            final TouchPoint point = (TouchPoint) iterator
                                                    .next();
                                            final int key = logic
                                                    .getVirtualKey(point.x,
                                                            point.y);
                                            if (key == 0) {
                                                continue;
                                            }
                                            onKey = true;
                                            if (key == point.direction) {
                                                active = point;
                                                continue;
                                            }
                                            changed = true;
                                            if (1 == point.direction) {
                                                logic.clearKeyUp();
                                            } else if (2 == point.direction) {
                                                logic.clearKeyDown();
                                            } else if (3 == point.direction) {
                                                logic.clearKeyLeft();
                                            } else if (4 == point.direction) {
                                                logic.clearKeyRight();
                                            }
                                            point.direction = key;
                                            active = point;
                                            break;
                                        } while (true);
                                        // Moving the changed finger to the end makes it the active
                                        // finger for the next events too.
                                        if (changed) {
                                            touchPoints.remove(active);
                                            touchPoints.add(active);
                                        }
                                        // If no tracked finger is over a key, or Rockford cannot
                                        // be controlled, all keys are released and touch tracking
                                        // is reset.
                                        if (onKey
                                                && logic.canControlRockford()) {
                                            final int direction = active.direction;
                                            if (1 == direction) {
                                                logic.setKeyUp();
                                            } else if (2 == direction) {
                                                logic.setKeyDown();
                                            } else if (3 == direction) {
                                                logic.setKeyLeft();
                                            } else if (4 == direction) {
                                                logic.setKeyRight();
                                            }
                                            lastTouchX = active.x;
                                            lastTouchY = active.y;
                                        } else {
                                            logic.clearKeys(false);
                                            lastTouchY = lastTouchX = -1;
                                        }
                                        // Down and up events also go to logic.onTouch at the
                                        // active finger, so on-screen buttons keep working. Moves
                                        // do not.
                                        if (2 != action) {
                                            logic.onTouch(active.x,
                                                    active.y, action);
                                        }
                                    } else {
                                        // With no finger left, a release at the event position is
                                        // sent and all keys are cleared.
                                        logic.clearKeys(false);
                                        logic.onTouch(x, y, 1);
                                        lastTouchY = lastTouchX = -1;
                                    }
                                }
                            } else if (ControlType.DPAD_RIGHT_HANDED
                                    .equals(controltype)
                                    || ControlType.DPAD_LEFT_HANDED
                                            .equals(controltype)) {
                                // The d-pad is a fixed on-screen pad. The key under the finger is
                                // looked up at each event and compared with the key under the last
                                // tracked position.
                                final int action = motionEvent.getAction();
                                final float actionX = motionEvent.getActionX();
                                final float actionY = motionEvent.getActionY();
                                if (State.GAME.equals(state)
                                        && SubState.GAMEPLAY.equals(subState)) {
                                    final int x = (int) actionX;
                                    final int y = (int) actionY;
                                    if (action != 0) {
                                        if (1 == action) {
                                            logic.clearKeys(false);
                                            lastTouchY = lastTouchX = -1;
                                            logic.onTouch(x, y, action);
                                        } else if (2 == action) {
                                            final int key = logic
                                                    .getVirtualDpadKey(x, y);
                                            final int lastKey = logic
                                                    .getVirtualDpadKey(
                                                            lastTouchX,
                                                            lastTouchY);
                                            // Releases the previous position's direction once the
                                            // finger has left that key. Only one direction is
                                            // released per event.
                                            if (1 == lastKey
                                                    && 1 != key) {
                                                logic.clearKeyUp();
                                            } else if (2 == lastKey
                                                    && 2 != key) {
                                                logic.clearKeyDown();
                                            } else if (3 == lastKey
                                                    && 3 != key) {
                                                logic.clearKeyLeft();
                                            } else if (4 == lastKey
                                                    && 4 != key) {
                                                logic.clearKeyRight();
                                            }
                                            // A new direction is pressed only while a touch is
                                            // tracked. After a touch logic consumed, lastTouchX is
                                            // -1, so later moves press nothing.
                                            if (lastTouchX >= 0
                                                    && lastTouchY >= 0
                                                    && logic.canControlRockford()) {
                                                if (1 == key) {
                                                    logic.setKeyUp();
                                                } else if (2 == key) {
                                                    logic.setKeyDown();
                                                } else if (3 == key) {
                                                    logic.setKeyLeft();
                                                } else if (4 == key) {
                                                    logic.setKeyRight();
                                                }
                                                lastTouchX = x;
                                                lastTouchY = y;
                                            }
                                        }
                                    } else if (logic.onTouch(x, y, action)) {
                                        lastTouchY = lastTouchX = -1;
                                    } else {
                                        lastTouchX = x;
                                        lastTouchY = y;
                                        if (logic.canControlRockford()) {
                                            final int key = logic
                                                    .getVirtualDpadKey(x, y);
                                            if (1 == key) {
                                                logic.setKeyUp();
                                            } else if (3 == key) {
                                                logic.setKeyLeft();
                                            } else if (4 == key) {
                                                logic.setKeyRight();
                                            } else if (2 == key) {
                                                logic.setKeyDown();
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Touch-drag control steers by how the finger moves relative to
                                // the last point that set a direction.
                                final int action = motionEvent.getAction();
                                final float actionX = motionEvent.getActionX();
                                final float actionY = motionEvent.getActionY();
                                if (State.GAME.equals(state)
                                        && SubState.GAMEPLAY.equals(logic
                                                .getSubState())) {
                                    final int x = (int) actionX;
                                    final int y = (int) actionY;
                                    if (action == 0) {
                                        if (logic.onTouch(x, y, action)) {
                                            lastTouchY = lastTouchX = -1;
                                        } else {
                                            lastTouchX = x;
                                            lastTouchY = y;
                                        }
                                    } else if (1 == action) {
                                        logic.clearKeys(false);
                                        lastTouchY = lastTouchX = -1;
                                        logic.onTouch(x, y, action);
                                    } else if (2 == action
                                            && lastTouchX > 0
                                            && lastTouchY > 0
                                            && logic.canControlRockford()) {
                                        final int dx = x - lastTouchX;
                                        final int dy = y - lastTouchY;
                                        final int absDx = Math.abs(dx);
                                        final int absDy = Math.abs(dy);
                                        // The finger must travel 32 px on at least one axis before
                                        // a new direction is chosen. Smaller moves leave the keys
                                        // and the reference point unchanged.
                                        if (absDx >= 32 || absDy >= 32) {
                                            // The sign of the travel picks a quadrant and the
                                            // larger axis picks the key. Example: dx = -40, dy =
                                            // 10 fails the first two tests and matches the last,
                                            // and 40 > 10 gives left. Each branch moves the
                                            // reference point here so the next turn is measured
                                            // from it.
                                            if (dx <= 0 && dy <= 0) {
                                                lastTouchX = x;
                                                lastTouchY = y;
                                                logic.resetKeys(false);
                                                if (absDx > absDy) {
                                                    logic.setKeyLeft();
                                                } else {
                                                    logic.setKeyUp();
                                                }
                                            } else if (dx >= 0 && dy <= 0) {
                                                lastTouchX = x;
                                                lastTouchY = y;
                                                logic.resetKeys(false);
                                                if (absDx > absDy) {
                                                    logic.setKeyRight();
                                                } else {
                                                    logic.setKeyUp();
                                                }
                                            } else if (dx >= 0 && dy >= 0) {
                                                lastTouchX = x;
                                                lastTouchY = y;
                                                logic.resetKeys(false);
                                                if (absDx > absDy) {
                                                    logic.setKeyRight();
                                                } else {
                                                    logic.setKeyDown();
                                                }
                                            } else if (dx <= 0 && dy >= 0) {
                                                lastTouchX = x;
                                                lastTouchY = y;
                                                logic.resetKeys(false);
                                                if (absDx > absDy) {
                                                    logic.setKeyLeft();
                                                } else {
                                                    logic.setKeyDown();
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                continue;
            }
            if (inputevent instanceof TouchInputEvent) {
                // Trackball motion becomes a brief key press. Each direction is set and cleared in
                // the same call.
                final TouchInputEvent trackballEvent = (TouchInputEvent) inputevent;
                final int action = trackballEvent.getAction();
                final float dx = trackballEvent.getActionX();
                final float dy = trackballEvent.getActionY();
                // Trackball press and release (actions 0 and 1) are ignored; only movement is
                // used.
                if (MotionEvent.ACTION_DOWN == action || 1 == action) {
                    continue;
                }
                // Horizontal movement wins: the vertical axis is used only when dx is exactly 0.
                if (dx < 0.0F) {
                    logic.setKeyLeft();
                    logic.clearKeyLeft();
                } else if (dx > 0.0F) {
                    logic.setKeyRight();
                    logic.clearKeyRight();
                } else if (dy < 0.0F) {
                    logic.setKeyUp();
                    logic.clearKeyUp();
                } else if (dy > 0.0F) {
                    logic.setKeyDown();
                    logic.clearKeyDown();
                }
                continue;
            }
            // Events of any other type are logged and dropped.
            Log.e("BDTC", (new StringBuilder())
                    .append("processEvents: unsupported event: ")
                    .append(inputevent).toString());
        } while (true);
    }

    /**
     * Advances the screen by the time since the last tick: label scroll, frame-rate statistics,
     * the logo and poster sequence, menu handling, game logic and the periodic achievement check.
     */
    private void doTick() throws IOException, ParserConfigurationException,
            SAXException {
        if (Constants.label == null || System.currentTimeMillis() <= 0L) {
            final long now = SystemClock.elapsedRealtime();
            // Nothing runs until nextTickTime has passed, which lets unpause and run delay the
            // first tick by 100 ms.
            if (nextTickTime <= now) {
                // Elapsed seconds since the last tick. For example, now - nextTickTime = 33 ms
                // gives d = 0.033.
                double d = ((float) (now - nextTickTime)) / 1000F;
                nextTickTime = now;
                if (Constants.label != null) {
                    // The label moves left at 40 px per second and restarts at the right edge once
                    // its end is three screen widths past the left edge. With width 480 and a 200
                    // px label, it resets when the offset drops below -1640.
                    labelOffset -= 40D * d;
                    if (labelOffset + labelWidth < -3 * surfaceWidth) {
                        labelOffset = surfaceWidth;
                    }
                }
                // The first tick only starts the sample window. After that, a frame rate is taken
                // about once a second.
                if (0L == lastFpsSampleTime) {
                    lastFpsSampleTime = now;
                } else if (now - lastFpsSampleTime >= 1000L) {
                    // Frames drawn per elapsed milliseconds, scaled to frames per second. 30
                    // frames over 1000 ms gives 30, and 30 frames over 1200 ms gives 25 after
                    // integer division.
                    final int fps = ((frameCounter - lastFpsFrameCount) * 1000)
                            / (int) (now - lastFpsSampleTime);
                    // Only gameplay frames go into the ring, so loading screens and menus do not
                    // lower the average.
                    if (State.GAME.equals(state)
                            && SubState.GAMEPLAY.equals(subState)) {
                        fpsSampleIndex++;
                        fpsSampleIndex %= fpsSamples.length;
                        fpsSamples[fpsSampleIndex] = fps;
                    }
                    fpsText = String.valueOf(fps);
                    // frameCounter is set back to 0 here, before its value is stored, so the next
                    // sample's difference still starts from 0.
                    if (frameCounter > 0x70000000) {
                        frameCounter = 0;
                    }
                    lastFpsFrameCount = frameCounter;
                    lastFpsSampleTime = now;
                    int count = 0;
                    int sum = 0;
                    for (int n = 0; n < fpsSamples.length; n++) {
                        final int sample = fpsSamples[n];
                        if (sample > 0) {
                            count++;
                            sum += sample;
                        }
                    }

                    int average;
                    // At least half the slots, here 4 of 8, must hold non-zero samples. Otherwise
                    // MAX_VALUE marks no average and nothing is reported. Samples 30, 28, 32 and
                    // 30 average 30.
                    if (count >= fpsSamples.length / 2) {
                        average = (int) Math.round((double) sum / count);
                    } else {
                        average = Integer.MAX_VALUE;
                    }
                    if (Integer.MAX_VALUE != average) {
                        final AnonymousUsageStatistics usageStats = BDTC.usageStats;
                        if (null != usageStats) {
                            // The minimum framerate only ever goes down, and the average is
                            // overwritten each second.
                            if (average < BDTC.usageStats.getMinimumFramerate()) {
                                usageStats.setMinimumFramerate(average);
                            }
                            usageStats.setAverageFramerate(average);
                        }
                    }
                }
                if (State.FSS_LOGO.equals(state)
                        || State.IC_LOGO.equals(state)
                        || State.OF_LOGO.equals(state)
                        || State.POSTER.equals(state)) {
                    int logoResId = 0;
                    // A logo image is loaded when none is held and the timer has run out. The
                    // logos show for 4 s and the poster for 5 s. The poster image depends on
                    // whether the screen is wider than tall.
                    if (null == logoBitmap && logoTimer <= 0.0D) {
                        double logoDuration;
                        if (State.FSS_LOGO.equals(state)) {
                            logoResId = R.drawable.fss;
                            logoDuration = 4.0D;
                            logoCaption = resources
                                    .getString(R.string.PublishedBy);
                            logoUrl = resources.getString(R.string.FSSUrl);
                        } else if (State.IC_LOGO.equals(state)) {
                            logoResId = R.drawable.norvalix;
                            logoDuration = 4.0D;
                            logoCaption = resources
                                    .getString(R.string.DevelopedBy);
                            logoUrl = resources.getString(R.string.ICUrl);
                        } else if (State.OF_LOGO.equals(state)) {
                            logoResId = R.drawable.openfeint_logo_small;
                            logoDuration = 4.0D;
                            logoCaption = resources
                                    .getString(R.string.PoweredBy);
                            logoUrl = resources.getString(R.string.OFUrl);
                        } else {
                            final TileLayout tilelayout = bitmapCache
                                    .getScreenSize();
                            if (tilelayout.getWidth() > tilelayout.getHeight()) {
                                logoResId = R.drawable.poster_landscape;
                            } else {
                                logoResId = R.drawable.poster_portrait;
                            }
                            logoDuration = 5.0D;
                        }
                        Log.d("BDTC", (new StringBuilder())
                                .append("loading logo: ").append(logoResId).toString());
                        logHeapInfo();
                        try {
                            logoBitmap = BitmapFactory.decodeResource(
                                    resources, logoResId);
                            logoTimer = logoDuration;
                        } catch (Throwable throwable1) {
                            Log.e("BDTC", "can't load logo", throwable1);
                            logoTimer = 0.0D;
                        }
                        // Time spent loading is not taken off the new logo's timer.
                        d = 0.0D;
                    }
                    // Kept so that the poster can hold its timer while loading is not finished.
                    final double lastTimer = logoTimer;
                    logoTimer -= d;
                    if (State.POSTER.equals(state)) {
                        final boolean loaded = bitmapCache.isLoaded()
                                && soundManager.isLoaded();
                        // Once everything is loaded, the load bar is hidden (-2) when less than
                        // 2.5 s is left, and the hint triggers are parsed once.
                        if (loaded) {
                            if (logoTimer < 2.5D) {
                                loadProgress = -2;
                            }
                            if (!BDTC.hintManager.isParsed()) {
                                BDTC.hintManager.parse(resources
                                        .openRawResource(R.raw.triggers));
                            }
                        } else if (logoTimer < 3.5D) {
                            logoTimer = lastTimer;
                            if (!bitmapCache.isLoaded()) {
                                bitmapCache.loadNextBitmap();
                            } else if (!soundManager.isLoaded()) {
                                soundManager.preloadNext();
                            }
                        }
                    }
                    // When the timer runs out, the logo bitmap is recycled and the next screen is
                    // chosen. A tap (posterPending) skips from any logo straight to the poster,
                    // and the poster leads to the main menu.
                    if (logoTimer <= 0.0D) {
                        if (null != logoBitmap) {
                            Log.d("BDTC", "recycling logo");
                            logoBitmap.recycle();
                            logoBitmap = null;
                        }
                        logoCaption = null;
                        logoUrl = null;
                        if (State.FSS_LOGO.equals(state) && !posterPending) {
                            state = State.IC_LOGO;
                        } else if (State.IC_LOGO.equals(state)
                                && !posterPending) {
                            state = State.OF_LOGO;
                        } else if (State.OF_LOGO.equals(state)
                                || posterPending) {
                            state = State.POSTER;
                            posterPending = false;
                        } else {
                            // OpenFeint is initialized on the main thread's handler once the logos
                            // are done. The main menu and its music then start.
                            BDTC.handler.post(new OpenFeintInitializer(this));
                            setMenu(mainMenu);
                            state = State.MAIN_MENU;
                            soundManager.playMenuMusic();
                        }
                    }
                } else if (State.MAIN_MENU.equals(state)) {
                    doLogicMenu();
                } else if (State.HELP.equals(state)
                        || State.INTRO_STORY.equals(state)) {
                    // text pages need no per-tick logic
                } else if (State.CREDITS.equals(state)) {
                    // The credits page is scrolled by a Runnable posted to the main thread on
                    // every tick.
                    BDTC.handler.post(creditsScroller);
                } else if (State.GAME.equals(state)) {
                    // While paused, only the pause menu is handled. Game logic runs in the
                    // covering, uncovering, birth, gameplay and after-cave sub-states.
                    if (SubState.PAUSED_MENU.equals(subState)) {
                        doLogicMenu();
                    } else if (!SubState.OUTRO_STORY.equals(subState)
                            && !SubState.ZEN_NEEDS_UNLOCKS.equals(subState)
                            && (SubState.COVER.equals(subState)
                                    || SubState.UNCOVER.equals(subState)
                                    || SubState.BIRTH.equals(subState)
                                    || SubState.GAMEPLAY.equals(subState)
                                    || SubState.AFTERCAVE.equals(subState))) {
                        logic.doLogic();
                    }
                }
                // The achievement checker runs on the main thread at most once every 10 s.
                if (now - lastAchievementCheckTime >= 10000L) {
                    lastAchievementCheckTime = now;
                    BDTC.handler.post(achievementChecker);
                }
            }
        } else {
            activity.finish();
        }
    }

    /**
     * Synchronized with onMenuItemClicked, onToggleChanged and onItemPurchased, which set
     * pendingMenuItem on the UI thread. It acts on the stored id for whichever menu is current and
     * then resets the id to -1.
     */
    private synchronized void doLogicMenu() {
        if (pendingMenuItem >= 0) {
            // Usage statistics are submitted on every menu action, before it is handled.
            if (null != BDTC.usageStats) {
                BDTC.usageStats.submit();
            }
            Log.d("BDTC", (new StringBuilder())
                    .append("doLogicMenu: menuItemId=").append(pendingMenuItem)
                    .append("  menu=").append(currentMenu).toString());
            if (mainMenu == currentMenu) {
                switch (pendingMenuItem) {
                case 0:
                    resumeSavedGame = true;
                    startGame();
                    break;

                case 1:
                    resumeSavedGame = false;
                    // New Game shows the intro story first while that option is on. Otherwise it
                    // goes straight to the pack list.
                    if (Options.getInstance().isShowIntroStory()) {

                        state = State.INTRO_STORY;
                        Log.d("BDTC",
                                (new StringBuilder())
                                .append("creating intro story")
                                .toString());
                        showTextPage(
                                resources
                                .getString(R.string.IntroStoryCaption),
                                resources
                                .openRawResource(R.raw.intro_story),
                                3);
                        break;
                    }
                    buildCavePackMenu();
                    setMenu(cavePackMenu);
                    break;

                case 2:
                    showTextPage(
                            resources.getString(R.string.Help),
                            resources.openRawResource(R.raw.help),
                            1);

                    state = State.HELP;
                    break;

                case 3:
                    // Settings remembers where it was opened from, so Back returns there and the
                    // music toggle knows which music to play.
                    returnMenu = currentMenu;
                    setMenu(settingsMenu);
                    break;

                case 4: {
                    Dashboard.open();
                    break;
                }

                case 5: {
                    final String s2 = resources.getString(R.string.About);
                    final InputStream inputstream = resources
                            .openRawResource(R.raw.about);
                    textPage = new TextPage(activity, bitmapCache, s2, inputstream,
                            1, R.style.AboutText);
                    textPage.show();
                    state = State.CREDITS;
                    break;
                }

                case 4096:
                    showConfirmation(resources
                            .getString(R.string.Confirmation_QuitQuestion));
                    // Remembering 4096 makes a Yes answer finish the activity.
                    confirmReturnItem = pendingMenuItem;
                    returnMenu = currentMenu;
                    setMenu(confirmMenu);
                    break;
                }

            } else if (cavePackMenu == currentMenu) {
                switch (pendingMenuItem) {
                default: {
                    // Reverses the 64 + index id given in buildCavePackMenu.
                    final int i = pendingMenuItem - 64;
                    Log.d("BDTC", (new StringBuilder())
                                .append("menuItemId=")
                                .append(pendingMenuItem)
                                .append("  cavePackIndex=")
                                .append(i)
                                .append("  cavePacks.length=")
                                .append(BDTC.caveSets.length)
                                .toString());
                    cavePack = BDTC.caveSets[i];
                    // An unpurchased pack starts a purchase. onItemPurchased then opens its
                    // cave list if the pack menu is still showing.
                    if (cavePack.checkPurchase(BDTC.instance)) {

                        buildCaveSelectMenu();
                        setMenu(caveSelectMenu);

                    } else {
                        BDTC.instance.purchase(cavePack, this);
                    }
                    break;
                }

                case 4096:
                    setMenu(mainMenu);
                    break;

                }
            } else if (gameModeMenu == currentMenu) {
                // Mode and difficulty toggles are written to Options at once. The game itself is
                // started by onForwardClicked.
                switch (pendingMenuItem) {
                case 10:
                    Options.getInstance().setGameMode(
                            0 == menuToggleIndex ? GameMode.CLASSIC
                                    : GameMode.ZEN);
                    break;

                case 11:
                    Options.getInstance().setDifficulty(menuToggleIndex);
                    break;

                case 4096:
                    setMenu(caveSelectMenu);
                    break;

                default:
                    break;
                }
            } else if (caveSelectMenu == currentMenu) {
                switch (pendingMenuItem) {
                case 4096:
                    setMenu(cavePackMenu);
                    break;

                default:
                    // Turns the 256 + raw index id back into a 1-based cave number: id 256 gives
                    // cave 1.
                    caveNumber = (pendingMenuItem + 1) - 256;
                    Log.d("BDTC", (new StringBuilder())
                            .append("cave selected: ").append(caveNumber)
                            .toString());
                    buildGameModeMenu();
                    setMenu(gameModeMenu);
                    break;
                }
            } else if (settingsMenu == currentMenu) {

                final Options options = Options.getInstance();
                int k = pendingMenuItem;

                switch (k) {
                case 30: {
                    // The orientation toggle is found through the view tree of the toggle just
                    // clicked, so it can be updated together with it.
                    final SegmentedTextToggleButton orientationToggle = (SegmentedTextToggleButton) clickedToggle
                            .getRootView().findViewById(
                                    R.id.controlOrientationButton);
                    final boolean righty = options.isRighty();
                    ControlType controltype = null;
                    final boolean orientationEnabled;
                    // Segment 0 is touch drag, which has no hand orientation. Segments 1 and 2
                    // pick the left- or right-handed virtual keys or d-pad from the current
                    // orientation option.
                    if (0 == menuToggleIndex) {
                        controltype = ControlType.TOUCH_DRAG;
                        orientationEnabled = false;
                    } else if (1 == menuToggleIndex) {
                        if (righty) {
                            controltype = ControlType.VIRTUAL_KEYS_RIGHT_HANDED;
                        } else {
                            controltype = ControlType.VIRTUAL_KEYS_LEFT_HANDED;
                        }
                        orientationEnabled = true;
                    } else if (2 == menuToggleIndex) {
                        if (righty) {
                            controltype = ControlType.DPAD_RIGHT_HANDED;
                        } else {
                            controltype = ControlType.DPAD_LEFT_HANDED;
                        }
                        orientationEnabled = true;
                    } else {
                        Log.e("BDTC", (new StringBuilder())
                                .append("unprocessed control type: ")
                                .append(menuToggleIndex).toString());
                        orientationEnabled = false;
                        controltype = ControlType.TOUCH_DRAG;
                    }
                    // Views are changed on the main thread, because this code runs on the loop
                    // thread. The orientation toggle is set to the current option and enabled only
                    // for keys and d-pad.
                    BDTC.handler.post(new Runnable() {

                        @Override
                        public final void run() {
                            if (orientationToggle != null) {
                                orientationToggle
                                        .setCheckedIndex(righty ? 1 : 0);
                                orientationToggle.setEnabled(orientationEnabled);
                                orientationToggle.invalidate();
                            }
                        }
                    });
                    options.setControlType(controltype);
                    logic.controlTypeChanged();
                    break;
                }
                case 31: {
                    // Segment 1 is Righty. The current control type is switched to the other
                    // hand's version. Touch drag has only one version and is kept.
                    final boolean righty = 1 == menuToggleIndex;
                    ControlType controltype1 = options.getControlType();
                    if (righty) {
                        if (ControlType.VIRTUAL_KEYS_LEFT_HANDED
                                .equals(controltype1)) {
                            controltype1 = ControlType.VIRTUAL_KEYS_RIGHT_HANDED;
                        } else if (ControlType.DPAD_LEFT_HANDED
                                .equals(controltype1)) {
                            controltype1 = ControlType.DPAD_RIGHT_HANDED;
                        }
                    } else if (ControlType.VIRTUAL_KEYS_RIGHT_HANDED
                            .equals(controltype1)) {
                        controltype1 = ControlType.VIRTUAL_KEYS_LEFT_HANDED;
                    } else if (ControlType.DPAD_RIGHT_HANDED
                            .equals(controltype1)) {
                        controltype1 = ControlType.DPAD_LEFT_HANDED;
                    }
                    options.setControlType(controltype1);
                    options.setRighty(righty);
                    logic.controlTypeChanged();
                    break;
                }
                case 32:
                    // Segments 0, 1 and 2 map to never, once and always.
                    int hintsType = Options.HINTS_NEVER;
                    if (0 != menuToggleIndex) {
                        if (1 == menuToggleIndex) {
                            hintsType = Options.HINTS_ONCE;
                        } else {
                            hintsType = Options.HINTS_ALWAYS;
                        }
                    }
                    options.setHintsType(hintsType);
                    break;

                case 33: {
                    // Segment 0 is On for this and the other on/off toggles. Music starts or stops
                    // at once: menu music when settings was opened from the main menu, and the
                    // pack's level music otherwise.
                    final boolean musicEnabled = 0 == menuToggleIndex;
                    options.setMusicEnabled(musicEnabled);
                    if (mainMenu == returnMenu) {
                        if (musicEnabled) {
                            soundManager.playMenuMusic();
                        } else {
                            soundManager.stopMusic();
                        }
                    } else if (musicEnabled) {
                        soundManager.playLevelMusic(cavePack);
                    } else {
                        soundManager.stopMusic();
                    }
                    break;
                }

                case 34: {
                    options.setSfxEnabled(0 == menuToggleIndex);
                    break;
                }

                case 35: {
                    options.setVibraEnabled(0 == menuToggleIndex);
                    break;
                }

                case 36: {
                    options.setZoomEnabled(0 == menuToggleIndex);
                    break;
                }

                case 37:
                    options.setSendAnonymousUsageStatistics(0 == menuToggleIndex);
                    break;

                case 4096:
                    setMenu(returnMenu);
                    break;
                }

            } else if (pauseMenu == currentMenu) {
                switch (pendingMenuItem) {
                // Continue closes the menu and unpauses the game.
                case 40:
                    setMenu(null);
                    logic.setPaused(false);
                    break;

                case 41:
                    showTextPage(
                            resources.getString(R.string.Help),
                            resources.openRawResource(R.raw.help),
                            1);

                    state = State.HELP;
                    break;

                case 43:
                    returnMenu = currentMenu;
                    setMenu(settingsMenu);
                    break;

                case 44:
                    Dashboard.open();
                    break;

                case 45:
                    // Main Menu saves the game and then rebuilds the main menu, so Continue is
                    // offered. Clearing logic's sub-state leaves no game screen active.
                    if (Logic.saveGame(logic, context)) {
                        Log.d("BDTC", "saved game");
                    } else {
                        Log.e("BDTC", "error saving game");
                    }
                    if (null != soundManager) {
                        soundManager.stopMusic();
                    }
                    buildMainMenu();
                    setMenu(mainMenu);
                    state = State.MAIN_MENU;
                    logic.setSubState(null);
                    break;

                case 42:
                    showConfirmation(resources
                            .getString(R.string.Confirmation_EscapeQuestion));
                    confirmReturnItem = pendingMenuItem;
                    returnMenu = currentMenu;
                    setMenu(confirmMenu);
                    break;
                }

            } else if (confirmMenu == currentMenu) {
                switch (pendingMenuItem) {
                default:
                    break;

                case 50:
                    // Yes either ends the current life and resumes (Escape, 42) or finishes the
                    // activity (Quit, 4096). No returns to the menu the confirmation was opened
                    // from.
                    switch (confirmReturnItem) {
                    case 42:
                        setMenu(null);
                        logic.commitSuicide();
                        logic.setPaused(false);
                        break;

                    case 4096:
                        activity.finish();
                        break;
                    }
                    break;

                case 4096:
                    setMenu(returnMenu);
                    confirmReturnItem = -1;
                    break;
                }

            } else {
                Log
                        .e("BDTC",
                                (new StringBuilder())
                                        .append("unknown menu: menu=")
                                        .append(currentMenu)
                                        .append("  menuItemId=")
                                        .append(pendingMenuItem).toString());
            }
            pendingMenuItem = -1;
        }
    }

    /**
     * Replaces the current Logic with a loaded or new one and switches to the game screen. Any
     * exception is only logged, so the screen may stay half set up.
     */
    private void startGame() {
        try {
            // The old Logic is cleaned up first, so only one holds resources at a time.
            if (logic != null) {
                logic.cleanup();
            }
            setMenu(null);
            state = State.GAME;

            setSubState(logic.getSubState());
            if (resumeSavedGame) {
                // The loaded Logic has to be wired up again with views, resources and services. If
                // loading fails, the main menu comes back.
                logic = Logic.loadGame(context);
                if (null == logic) {
                    Log.e("BDTC", "error loading game");
                    buildMainMenu();
                    setMenu(mainMenu);
                    state = State.MAIN_MENU;
                } else {
                    caveNumber = logic.getCaveNum();
                    logic.postDeserializationInit(activity.findViewById(R.id.game)
                            .getRootView(), context, this, resources,
                            bitmapCache, soundManager, BDTC.vibrator);
                    cavePack = logic.getCavePack();
                    // A save without a sub-state restarts its cave, starting from the uncover
                    // step.
                    if (logic.getSubState() == null) {
                        logic.restartCave();
                        logic.setSubState(SubState.UNCOVER);
                    }
                    Log.d("BDTC",
                            (new StringBuilder())
                                    .append("loaded game: ")
                                    .append(logic)
                                    .append("  this.state=")
                                    .append(state)
                                    .append("  this.subState=")
                                    .append(subState)
                                    .append("  logic.subState=")
                                    .append(logic.getSubState())
                                    .append("  SubState.GAMEPLAY.equals(logic.subState)=")
                                    .append(SubState.GAMEPLAY
                                            .equals(logic.getSubState()))
                                    .toString());
                }
            } else {
                // A new game uses the pack, cave number, mode and difficulty chosen in the menus.
                // The cave is started from the uncover step.
                logic = new Logic(context, this, resources, bitmapCache, soundManager, cavePack);
                logic.setRootView(activity.findViewById(R.id.game).getRootView());
                logic.setVibrator(BDTC.vibrator);
                logic.setDifficulty(Options.getInstance().getDifficulty());
                logic.setGameMode(Options.getInstance()
                        .getGameMode());
                logic.setCaveNum(caveNumber);
                logic.init(true);

                logic.restartCave();
                logic.setSubState(SubState.UNCOVER);

            }
            soundManager.stopMusic();
            soundManager.playLevelMusic(cavePack);
        } catch (Exception exception) {
            Log.e("BDTC", "error", exception);
        }

    }

    /**
     * Returns the index of the item last clicked in a menu with the same caption, or 0 if none was
     * clicked.
     */
    @Override
    public final int getSelectedIndex(final Menu menu) {
        final Integer integer = (Integer) menuSelections.get(menu.getCaption());
        return null == integer ? 0 : integer.intValue();
    }

    /**
     * Forgets every tracked finger and the drag start point.
     */
    @Override
    public final void resetTouch() {
        touchPoints.clear();
        lastTouchY = lastTouchX = -1;
        Log.d("BDTC", "touch reset");
    }

    /**
     * Zero or negative sizes are ignored. Otherwise the cache, logic and label are resized, and
     * the loop is resumed and restarted if it is not running.
     */
    @Override
    public final void resize(final int width, final int height) {
        Log.d("BDTC", (new StringBuilder())
                .append("setSurfaceSize called: ").append(width).append("x")
                .append(height).toString());
        if (width > 0 && height > 0) {
            surfaceWidth = width;
            bitmapCache.configureForSize(width, height);
            logic.setScreenSize(width, height);
            labelOffset = width;
            // The poster is decoded again so that it matches the new landscape or portrait layout.
            if (State.POSTER.equals(state)) {
                final TileLayout tilelayout = bitmapCache.getScreenSize();
                int k;
                if (tilelayout.getWidth() > tilelayout.getHeight()) {
                    k = R.drawable.poster_landscape;
                } else {
                    k = R.drawable.poster_portrait;
                }
                Log.d("BDTC", (new StringBuilder())
                                        .append("reloading logo: ")
                                        .append(k)
                                        .toString());
                if (logoBitmap != null) {
                    logoBitmap.recycle();
                    logoBitmap = null;
                }
                logoBitmap = BitmapFactory.decodeResource(resources,
                        k);
            }
            clearFpsSamples();
            unpause();
            startThread();
        }
    }

    /**
     * Stores the activity that menus and text pages are built in, and updates the root view of an
     * existing Logic.
     */
    @Override
    public final void attach(final Activity activity1) {
        Log.d("BDTC", "setActivity called");
        activity = activity1;
        if (null != logic) {
            logic.setRootView(activity1.findViewById(R.id.game)
                    .getRootView());
        }
        fireworks = (Fireworks) activity1
                .findViewById(R.id.fireworks);

    }

    /**
     * A showing text page gets the change first. Otherwise the current menu gets it.
     */
    @Override
    public final void onConfigChanged(final Configuration configuration) {
        Log.d("BDTC", "entered controller.onConfigurationChanged()");
        final TextPage page = textPage;
        if (null != page) {
            Log.d("BDTC",
                    "calling textPage.onConfigurationChanged()");
            page.onOrientationChanged(configuration);
        } else {
            final Menu menu = currentMenu;
            if (null != menu) {
                Log.d("BDTC", "calling menu.onConfigurationChanged()");
                menu.onOrientationChanged(configuration);
            }
        }
        Log.d("BDTC", "exiting controller.onConfigurationChanged()");
    }

    @Override
    public final void setAudioManager(final AudioManager audiomanager) {
        Log.d("BDTC", "setAudioManager called");
        soundManager.setAudioManager(audiomanager);
    }

    @Override
    public final void setVibrator(final Vibrator vibrator1) {
        Log.d("BDTC", "setVibrator called");
        logic.setVibrator(vibrator1);
    }

    /**
     * Synchronized with doLogicMenu. The cave list opens only if the pack menu is still showing,
     * and the pending selection is dropped so it is not handled again.
     */
    @Override
    public final synchronized void onItemPurchased(
            final CavePackSource cavepacksource) {
        Log.i("BDTC", (new StringBuilder())
                .append("onCavePackPurchased(").append(cavepacksource.getPackId())
                .append(")").toString());
        if (cavePackMenu == currentMenu) {
            pendingMenuItem = -1;
            cavePack = cavepacksource;
            buildCaveSelectMenu();
            setMenu(caveSelectMenu);
        }
    }

    /**
     * Outro and zen-notice sub-states open their text page, and the outro also starts the
     * fireworks. The new sub-state is then stored and frame samples cleared, so pauses do not
     * lower the average.
     */
    @Override
    public final void setSubState(SubState substate) {
        Log.d("BDTC", (new StringBuilder()).append("state=").append(state)
                .append("  subState=").append(substate).toString());
        if (SubState.OUTRO_STORY.equals(substate)) {
            showTextPage(cavePack.getCaption(resources), cavePack
                    .openStory(resources), 2);
            fireworks.loadBitmaps(bitmapCache);
            fireworks.start();
        } else if (SubState.ZEN_NEEDS_UNLOCKS.equals(substate)) {
            showTextPage(
                    resources.getString(R.string.ZenNeedsUnlocksCaption),
                    resources.openRawResource(R.raw.zen_needs_unlocks),
                    2);
        }
        subState = substate;
        clearFpsSamples();
    }

    /**
     * Synchronized with doLogicMenu. A plain click carries no toggle, so the index is set to -1.
     * The item's position is stored for getSelectedIndex.
     */
    @Override
    public final synchronized void onMenuItemClicked(final Menu menu,
            final MenuItem menuitem) {
        menuToggleIndex = -1;
        pendingMenuItem = menuitem.getId();
        final int i = menu.indexOfMenuItem(menuitem);
        menuSelections.put(menu.getCaption(), Integer.valueOf(i));
    }

    /**
     * Synchronized with doLogicMenu. The clicked toggle is kept so the settings code can find
     * nearby views through it.
     */
    @Override
    public final synchronized void onToggleChanged(final MenuItem menuitem,
            final SegmentedTextToggleButton segmentedtexttogglebutton) {
        Log.d("BDTC", "onMenuToggleItemClicked");
        menuToggleIndex = segmentedtexttogglebutton.getCheckedIndex();
        pendingMenuItem = menuitem.getId();
        clickedToggle = segmentedtexttogglebutton;
    }

    @Override
    public final void onSliderChanged(final MenuItem menuitem,
            final SliderControl slidercontrol, final TextView textview) {
        Log.d("BDTC", "onMenuSliderItemClicked");
        Log.d("BDTC", (new StringBuilder())
                .append("slider.getCurrent() returns ")
                .append(slidercontrol.getValue()).toString());
        // Maps the slider position to a toggle index as 1000 * current / (max - min). The result
        // is used directly to pick a toggle label, so it must fall within the toggle count.
        menuToggleIndex = (int) ((1000F * slidercontrol.getValue())
                / (slidercontrol.getMaxValue() - slidercontrol.getMinValue()));
        pendingMenuItem = menuitem.getId();
        Log.d("BDTC", (new StringBuilder()).append("menuToggleIndex=")
                .append(menuToggleIndex).append("  size=")
                .append(menuitem.getToggleCount()).toString());

        // Shows the toggle label for the computed index next to the slider.
        textview.setText(menuitem.getToggle(menuToggleIndex));

    }

    /**
     * Queues the key for the loop thread and reports it as handled. Nothing else happens on the UI
     * thread.
     */
    @Override
    public final boolean onKeyDown(final int i, final KeyEvent keyevent) {
        final KeyInputEvent keyinputevent = new KeyInputEvent(i, keyevent);
        synchronized (eventQueue) {
            eventQueue.add(keyinputevent);
        }
        return true;
    }

    @Override
    public final boolean onTrackball(final MotionEvent motionevent) {
        final TouchInputEvent touchinputevent = new TouchInputEvent(
                motionevent);
        synchronized (eventQueue) {
            eventQueue.add(touchinputevent);
        }
        return true;
    }

    /**
     * Starts a loop thread only if none is running. The stop and finish flags are cleared before
     * the thread starts, so join waits for the new thread.
     */
    @Override
    public final void startThread() {
        Log.d("BDTC", "start called");
        if (!running) {
            running = true;
            threadFinished = false;
            stopRequested = false;
            // Two steps above the calling thread's priority, capped at 10, the highest Java
            // priority. A caller at 5 gives 7.
            final int i = Math.min(10, 2 + Thread.currentThread().getPriority());
            final Thread thread = new Thread(this);
            thread.setPriority(i);
            thread.start();
        }
    }

    @Override
    public final void setCavePack(final CavePackSource cavepacksource) {
        cavePack = cavepacksource;
    }

    @Override
    public final boolean onKeyUp(final int i, final KeyEvent keyevent) {
        final KeyInputEvent keyinputevent = new KeyInputEvent(i, keyevent);
        synchronized (eventQueue) {
            eventQueue.add(keyinputevent);
        }
        return true;
    }

    @Override
    public final boolean onTouch(final MotionEvent motionevent) {
        final MotionInputEvent motioninputevent = new MotionInputEvent(
                motionevent);
        synchronized (eventQueue) {
            eventQueue.add(motioninputevent);
        }
        return true;
    }

    @Override
    public final void stopThread() {
        Log.d("BDTC", "stop called");
        // Only sets a flag. The loop exits at the start of its next iteration, and join() waits
        // for that.
        stopRequested = true;
    }

    /**
     * Pauses gameplay, stops sounds and music, and asks the loop to stop. The thread may still be
     * running after this returns, and join waits for it.
     */
    @Override
    public final void pause() {
        Log.d("BDTC", "pause called");
        if (State.GAME.equals(state)) {
            logic.setPaused(true);
        }
        if (null != soundManager) {
            soundManager.stopAllSfx();
            soundManager.pauseMusic();
        }
        clearFpsSamples();
        stopThread();
    }

    /**
     * Delays the next tick by 100 ms so that time spent paused is not counted. Music resumes
     * unless the pause menu is showing.
     */
    @Override
    public final void unpause() {
        Log.d("BDTC", "unpause called");
        nextTickTime = SystemClock.elapsedRealtime() + 100L;
        if (null != soundManager
                && !SubState.PAUSED_MENU.equals(subState)) {
            soundManager.resumeMusic();
        }
        clearFpsSamples();
    }

    /**
     * Polls every 100 ms until the loop sets threadFinished. It returns at once when no loop is
     * running.
     */
    @Override
    public final void join() {
        Log.d("BDTC", "join called");
        while (running && !threadFinished) {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException interruptedexception) {
            }
            Log.d("BDTC", "waiting on join...");
        }
        Log.d("BDTC", "join finished");
    }

    @Override
    public final Activity getActivity() {
        return activity;
    }

    /**
     * Drops the fireworks, bitmap cache and sound manager. Calls that use them afterwards will
     * fail, so this must come after the loop is stopped.
     */
    @Override
    public final void releaseResources() {
        Log.d("BDTC", "cleaning up resources");

        fireworks.stop();
        fireworks = null;

        if (null != logic) {
            logic.cleanup();
        }
        bitmapCache.reset();
        bitmapCache = null;
        soundManager.release();
        soundManager = null;
    }

    /**
     * Called when a game ends. It stops all sound, deletes the save when the game was completed,
     * records high scores and returns to the main menu, or submits the score first.
     */
    @Override
    public final void gameplayFinished() {
        BDTC.setScreenOn(false);
        final SoundManager soundmanager = soundManager;
        Log.d("BDTC", "stopAll");
        soundmanager.stopMusic();
        soundmanager.stopAllSfx();
        Log.d("BDTC", (new StringBuilder())
                .append("gameplayFinished: gameover=")
                .append(logic.isGameOver()).append("  gameCompleted=")
                .append(logic.isGameCompleted()).toString());
        if (logic.isGameCompleted()) {
            Log.d("BDTC", "deleting saved game");
            Logic.deleteSavedGame(logic, context);
        }

        if (logic.isGameOver()) {

            int finalScore = logic.getScore();
            int j = logic.getDifficulty();

            int highScore = BDTC.statsManager.getHighScore(cavePack, j,
                    logic.getGameMode());

            // A better score replaces the stored high score for this pack, difficulty and mode.
            if (finalScore > highScore) {
                BDTC.statsManager.setHighScore(cavePack, j,
                        logic.getGameMode(), finalScore);
                highScore = finalScore;
            }
            // The score is submitted only when it equals the high score, which covers a new record
            // and a tie. Otherwise, or without a signed-in user, the main menu comes back at once.
            if (highScore == finalScore) {

                final CurrentUser currentUser = OpenFeint.getCurrentUser();
                if (currentUser != null) {

                    Log.d("BDTC", "user is online");

                    // The loop draws the OpenFeint logo while the submission and dashboard are up,
                    // and the menu frame is hidden.
                    dashboardOpen = true;
                    state = State.MAIN_MENU;
                    activity.findViewById(R.id.menuFrame).setVisibility(
                            View.GONE);

                    String s = null;

                    CavePackSource caveset = cavePack;
                    GameMode gameMode = logic.getGameMode();
                    String caveId = caveset.getHexId();

                    // The leaderboard id depends on the pack's hex id, read as base 16, on the
                    // game mode and, for some packs, on the difficulty index.
                    switch (Integer.parseInt(caveId, 16)) {
                    default:
                        break;

                    case 48610:
                        if (GameMode.CLASSIC.equals(gameMode)) {
                            s = ((new String[] { "601184", "601194", "601204" })[j]);
                        } else {
                            s = ((new String[] { "601234", "601244", "601254" })[j]);
                        }
                        break;

                    case 48576:
                        if (GameMode.CLASSIC.equals(gameMode)) {
                            s = "906827";
                        } else {
                            s = "906877";
                        }
                        break;

                    case 48609:
                        if (GameMode.CLASSIC.equals(gameMode)) {
                            s = "706856";
                        } else {
                            s = "706866";
                        }
                        break;

                    case 3025:
                        if (GameMode.CLASSIC.equals(gameMode)) {
                            s = ((new String[] { "706896", "709766", "709776",
                                    "709786", "709796" })[j]);
                        } else {
                            s = ((new String[] { "706906", "709806", "709816",
                                    "709826", "709836" })[j]);
                        }
                        break;

                    case 3026:
                        if (GameMode.CLASSIC.equals(gameMode)) {
                            s = ((new String[] { "782966", "782976", "782986",
                                    "782996", "783006" })[j]);
                        } else {
                            s = ((new String[] { "783016", "783026", "783036",
                                    "783046", "783056" })[j]);
                        }
                        break;

                    case 777711:
                        if (GameMode.CLASSIC.equals(gameMode)) {
                            s = "706876";
                        } else {
                            s = "706886";
                        }
                        break;
                    }

                    // Copied to a final local so that the callback can open the same leaderboard.
                    final String boardId = s;
                    Log.d("BDTC", (new StringBuilder())
                            .append("submitting score of ").append(finalScore)
                            .append(" to leaderboard ").append(s)
                            .append(" as user ").append(currentUser.name)
                            .toString());
                    final Score score = new Score(finalScore);
                    score.submitTo(new Leaderboard(s),
                            new Score.SubmitToCB() {

                                @Override
                                public final void onFailure(String s1) {
                                    Log.e("BDTC",
                                            (new StringBuilder())
                                                    .append("error posting score: ")
                                                    .append(s1).toString());
                                    Toast
                                            .makeText(
                                                    context,
                                                    (new StringBuilder())
                                                            .append("Error (")
                                                            .append(s1)
                                                            .append(") posting score.")
                                                            .toString(), 1)
                                            .show();
                                    buildMainMenu();
                                    setMenu(mainMenu);
                                    state = State.MAIN_MENU;
                                }

                                @Override
                                public final void onSuccess(final boolean flag) {
                                    Log.d("BDTC", "score successfully posted");
                                    if (OpenFeint.isNetworkConnected()) {
                                        Dashboard.openLeaderboard(boardId);
                                    } else {
                                        buildMainMenu();
                                        setMenu(mainMenu);
                                        state = State.MAIN_MENU;
                                    }
                                }

                                @Override
                                public final void onBlobUploadSuccess() {
                                }

                                @Override
                                public final void onBlobUploadFailure(
                                        final String s1) {
                                }
                            });

                } else {

                    buildMainMenu();
                    setMenu(mainMenu);
                    state = State.MAIN_MENU;
                }
            } else {
                buildMainMenu();
                setMenu(mainMenu);
                state = State.MAIN_MENU;
            }

        }
    }

    /**
     * Rebuilt on each pause so it shows the current cave's label. Menu ids 40 to 45 are handled in
     * doLogicMenu.
     */
    @Override
    public final void showPauseMenu() {
        BDTC.setScreenOn(false);
        pauseMenu = new Menu(activity, resources
                .getString(R.string.MenuName_Paused),
                1, this, this);
        final String as[] = cavePack.getLabels(resources);
        // Cave numbers start at 1, so cave 1's label is at index 0.
        pauseMenu.setText(as[logic.getCaveNum() - 1]);
        pauseMenu.addMenuItem(new MenuItem(40, resources
                .getString(R.string.Continue)));
        pauseMenu.addMenuItem(new MenuItem(41, resources
                .getString(R.string.Help)));
        pauseMenu.addMenuItem(new MenuItem(43, resources
                .getString(R.string.Settings)));
        pauseMenu.addMenuItem(new MenuItem(44, resources
                .getString(R.string.OpenFeint)));
        pauseMenu.addMenuItem(new MenuItem(45, resources
                .getString(R.string.MainMenu)));
        setMenu(pauseMenu);
    }

    /**
     * Empties the frame-rate ring, so the next average needs four fresh samples.
     */
    @Override
    public final void clearFpsSamples() {
        for (int i = 0; i < fpsSamples.length; i++) {
            fpsSamples[i] = 0;
        }
    }

    /**
     * Handles the Back button by screen, then removes any text page that was showing.
     */
    @Override
    public final void onBackClicked() {
        Log.d("BDTC", (new StringBuilder())
                .append("onButtonBackClicked: state=").append(state)
                .append("  subState=").append(subState).append("  textPage=")
                .append(textPage).toString());

        fireworks.stop();

        if (State.MAIN_MENU.equals(state)) {
            pendingMenuItem = 4096;
        } else if (SubState.PAUSED_MENU.equals(subState)) {
            final Menu menu2 = currentMenu;
            // A text page opened from the pause menu (Help) leads back to the pause menu and the
            // game screen.
            if (textPage != null) {
                setMenu(pauseMenu);
                state = State.GAME;
            } else if (pauseMenu.equals(menu2)) {
                // Back on the pause menu picks its first item, Continue.
                pendingMenuItem = menu2.getMenuItem(0).getId();
            } else {
                pendingMenuItem = 4096;
            }
        } else if (null != textPage) {
            if (State.INTRO_STORY.equals(state) || State.HELP.equals(state)
                    || State.CREDITS.equals(state)) {
                final Menu menu = mainMenu;
                setMenu(menu);
                state = State.MAIN_MENU;
            } else if (State.GAME.equals(state)) {
                // Leaving the outro or zen notice ends the game through gameplayFinished.
                if (SubState.OUTRO_STORY.equals(subState)) {
                    logic.setSubState(null);
                    gameplayFinished();
                } else if (SubState.ZEN_NEEDS_UNLOCKS.equals(subState)) {
                    logic.setSubState(null);
                    gameplayFinished();
                }
            }
        }
        // attachView is called on the page before the reference is dropped.
        if (null != textPage) {
            textPage.attachView();
            textPage = null;
        }
    }

    /**
     * Handles the Forward button. It finishes the intro story, starts the game from the mode menu,
     * or ends the game from the outro or zen notice. Any text page is then removed.
     */
    @Override
    public final void onForwardClicked() {

        Log.d("BDTC", (new StringBuilder())
                .append("onButtonForwardClicked: state=").append(state)
                .append("  subState=").append(subState).append("  textPage=")
                .append(textPage).toString());
        fireworks.stop();
        if (State.INTRO_STORY.equals(state)) {
            // Once read, the intro is not shown on later new games, and the pack list opens.
            Options.getInstance().setShowIntroStory(false);
            buildCavePackMenu();
            setMenu(cavePackMenu);
            state = State.MAIN_MENU;
        } else if (State.MAIN_MENU.equals(state)
                && gameModeMenu == currentMenu) {
           startGame();

        } else if (State.GAME.equals(state)) {
            if (SubState.OUTRO_STORY.equals(subState)) {
                logic.setSubState(null);
                gameplayFinished();
            } else if (SubState.ZEN_NEEDS_UNLOCKS.equals(subState)) {
                logic.setSubState(null);
                gameplayFinished();
            }
        }
        if (null != textPage) {
            textPage.attachView();
            textPage = null;
        }
    }

    @Override
    public final CavePackSource getCavePack() {
        return cavePack;
    }

    /**
     * Drops every queued input event under the queue's lock.
     */
    @Override
    public final void clearEvents() {
        synchronized (eventQueue) {
            eventQueue.clear();
        }
    }

    /**
     * Advances the load bar by one step each call. The -1 start value becomes 1 on the first call,
     * and the value never passes loadProgressMax.
     */
    @Override
    public final void execute() {
        if (-1 == loadProgress) {
            loadProgress = 0;
        }
        loadProgress++;
        if (loadProgress >= loadProgressMax) {
            loadProgress = loadProgressMax;
        }
        Log.d("BDTC", (new StringBuilder()).append("loading progress: ")
                .append(loadProgress).append(" of ").append(loadProgressMax)
                .toString());
    }

    /**
     * The game loop. Each pass handles queued input, ticks, draws one frame and then waits for the
     * rest of the frame period. It ends when stopRequested is set or an exception is caught.
     */
    @Override
    public final void run() {
        Log.d("BDTC", (new StringBuilder())
                .append("controller thread started, priority=").append(Thread.currentThread().getPriority()).toString());
        nextTickTime = 100L + SystemClock.elapsedRealtime();
        do {
            if (stopRequested) {
                break;
            }
            // Menus and paints are built once, on the first pass of the first loop thread, because
            // the activity and resources are available by then. The first pass also starts the
            // logo sequence and the load bar.
            if (!menusBuilt) {
                buildMainMenu();
                settingsMenu = new Menu(activity, resources
                        .getString(R.string.MenuName_Settings),
                        1, this, this);
                final MenuItem menuitem = new MenuItem(
                        30, resources
                                .getString(R.string.ControlType));
                menuitem.addToggle(resources.getString(R.string.TouchDrag));
                menuitem.addToggle(resources.getString(R.string.VirtualKeys));
                menuitem.addToggle(resources.getString(R.string.Dpad));
                settingsMenu.addMenuItem(menuitem);
                final MenuItem menuitem1 = new MenuItem(
                        31,
                        resources.getString(R.string.ControlOrientation));
                menuitem1.addToggle(resources.getString(R.string.Lefty));
                menuitem1.addToggle(resources.getString(R.string.Righty));
                settingsMenu.addMenuItem(menuitem1);
                final MenuItem menuitem2 = new MenuItem(
                        32, resources
                                .getString(R.string.Hints));
                menuitem2.addToggle(resources.getString(R.string.Never));
                menuitem2.addToggle(resources.getString(R.string.Once));
                menuitem2.addToggle(resources.getString(R.string.Always));
                settingsMenu.addMenuItem(menuitem2);
                final MenuItem menuitem3 = new MenuItem(
                        33, resources
                                .getString(R.string.Music));
                menuitem3.addToggle(resources.getString(R.string.On));
                menuitem3.addToggle(resources.getString(R.string.Off));
                settingsMenu.addMenuItem(menuitem3);
                final MenuItem menuitem4 = new MenuItem(
                        34, resources
                                .getString(R.string.Sfx));
                menuitem4.addToggle(resources.getString(R.string.On));
                menuitem4.addToggle(resources.getString(R.string.Off));
                settingsMenu.addMenuItem(menuitem4);
                final MenuItem menuitem5 = new MenuItem(
                        35, resources
                                .getString(R.string.Vibration));
                menuitem5.addToggle(resources.getString(R.string.On));
                menuitem5.addToggle(resources.getString(R.string.Off));
                settingsMenu.addMenuItem(menuitem5);
                final MenuItem menuitem6 = new MenuItem(
                        36, resources
                                .getString(R.string.Zoom));
                menuitem6.addToggle(resources.getString(R.string.On));
                menuitem6.addToggle(resources.getString(R.string.Off));
                settingsMenu.addMenuItem(menuitem6);
                final MenuItem menuitem7 = new MenuItem(
                        37,
                        resources
                                .getString(R.string.SendAnonymousUsageStatistics));
                menuitem7.addToggle(resources.getString(R.string.On));
                menuitem7.addToggle(resources.getString(R.string.Off));
                settingsMenu.addMenuItem(menuitem7);

                settingsMenu.addMenuItem(new MenuItem(
                        4096, resources
                                .getString(R.string.Back), true, false));

                // Built early so that confirmMenu is never null when Back compares menus. Quit
                // rebuilds it before showing it.
                showConfirmation(resources
                        .getString(R.string.Confirmation_QuitQuestion));

                hudPaint = new Paint();
                hudPaint.setTextAlign(Paint.Align.LEFT);
                hudPaint.setColor(-1);
                hudPaint.setAlpha(255);
                hudPaint.setShadowLayer(3F, 0, 0, Color.BLACK);
                hudPaint.setTextSize(20);
                hudPaint.setTypeface(Typeface.DEFAULT_BOLD);

                if (Constants.label != null) {

                    labelWidth = BitmapCache.measureTextWidth(Constants.label,
                            hudPaint);
                }

                titlePaint = new Paint();
                titlePaint.setTextAlign(Paint.Align.CENTER);
                titlePaint.setColor(-1);
                titlePaint.setShadowLayer(3F, 0, 0, Color.BLACK);
                titlePaint.setTextSize(32);
                titlePaint.setTypeface(Typeface.DEFAULT_BOLD);

                highlightPaint = new Paint(titlePaint);
                highlightPaint.setColor(Color.YELLOW);

                smallPaint = new Paint(titlePaint);
                smallPaint.setTextAlign(Paint.Align.LEFT);
                smallPaint.setTextSize(20);

                pendingMenuItem = -1;
                state = State.FSS_LOGO;
                loadProgress = -1;
                // 32 steps plus one for each sprite, counted by execute.
                loadProgressMax = 32 + BitmapCache.SPRITE_COUNT;
                menusBuilt = true;
            }

            Canvas canvas = null;
            final long frameStart = SystemClock.elapsedRealtime();
            try {
                // Input is handled before the tick, so a tap or menu choice takes effect in the
                // same frame.
                processEvents();
                doTick();

                canvas = surfaceHolder.lockCanvas();
                if (canvas != null) {

                    // Outside gameplay the whole surface is cleared to black, because the screens
                    // drawn later may not cover it.
                    if (!SubState.GAMEPLAY.equals(subState)) {
                        canvas.clipRect(0.0F, 0.0F, canvas.getWidth(), canvas
                                .getHeight(), Region.Op.REPLACE);
                        canvas.drawColor(0xff000000);
                    }

                    // While the OpenFeint dashboard is up, only its logo is drawn, centred.
                    if (dashboardOpen) {
                        final Bitmap bitmap = bitmapCache.getOpenfeintLogo();
                        canvas.drawBitmap(bitmap,
                                (canvas.getWidth() - bitmap.getWidth()) / 2,
                                (canvas.getHeight() - bitmap.getHeight()) / 2,
                                null);
                    } else {
                        if (!State.FSS_LOGO.equals(state)
                                && !State.IC_LOGO.equals(state)
                                && !State.OF_LOGO.equals(state)
                                && !State.POSTER.equals(state)) {
                            if (!State.MAIN_MENU.equals(state)
                                    && !State.INTRO_STORY.equals(state)
                                    && !State.HELP.equals(state)
                                    && !State.CREDITS.equals(state)
                                    && State.GAME.equals(state)
                                    && !SubState.OUTRO_STORY.equals(subState)
                                    && !SubState.ZEN_NEEDS_UNLOCKS.equals(subState)) {

                                if (SubState.COVER.equals(subState)
                                        || SubState.UNCOVER.equals(subState)
                                        || SubState.BIRTH.equals(subState)
                                        || SubState.GAMEPLAY.equals(subState)
                                        || SubState.AFTERCAVE.equals(subState)) {

                                    // The cave is drawn only in the sub-states where doTick runs
                                    // game logic.
                                    logic.doDraw(canvas);

                                }

                            }
                        } else if (logoBitmap != null) {
                            final Rect rect = new Rect();
                            rect.left = 0;
                            rect.top = 0;
                            rect.right = canvas.getWidth();
                            rect.bottom = canvas.getHeight();
                            canvas.clipRect(rect);
                            // The fade uses the same duration the timer was given: 5 s for the
                            // poster, 4 s for logos.
                            final double d = State.POSTER.equals(state) ? 5D : 4D;
                            final Paint paint = new Paint();
                            // Fades in over the first 0.5 s and out over the last 0.5 s, at 510
                            // alpha per second. 0.25 s left gives alpha 127.
                            if (logoTimer < 0.5D) {
                                paint.setAlpha((int) (510D * logoTimer));
                            } else if (logoTimer >= d - 0.5D) {
                                paint.setAlpha((int) ((d - logoTimer) * 510D));
                            } else {
                                paint.setAlpha(255);
                            }
                            // The poster is stretched to fill the screen. Logos are centred with a
                            // caption above them and a link below them.
                            if (State.POSTER.equals(state)) {
                                canvas.drawBitmap(logoBitmap, null, rect, paint);
                            } else {
                                canvas.save();
                                float f = (canvas.getWidth() - logoBitmap.getWidth()) / 2;
                                float f1 = (canvas.getHeight() - logoBitmap
                                        .getHeight()) / 2;
                                if (State.IC_LOGO.equals(state)) {
                                    final float f2 = (float) (1.0D - logoTimer * 0.0D);
                                    f = (canvas.getWidth() * (1.0F / f2) - logoBitmap
                                            .getWidth()) / 2.0F;
                                    f1 = (canvas.getHeight() * (1.0F / f2) - logoBitmap
                                            .getHeight()) / 2.0F;
                                    canvas.scale(f2, f2);
                                }
                                canvas.drawBitmap(logoBitmap, f, f1, paint);

                                canvas.restore();
                                final TextPaint textpaint = new TextPaint(bitmapCache.getLabelPaint());
                                textpaint.setColor(Color.WHITE);
                                textpaint.setTextAlign(Paint.Align.CENTER);
                                textpaint.setAlpha(paint.getAlpha());
                                // The caption sits one tenth of the top margin above the logo, and
                                // the link one tenth of that margin below it.
                                canvas.drawText(logoCaption, canvas
                                                .getWidth() / 2, f1
                                                - f1
                                                / 10F, textpaint);
                                textpaint.setColor(Color.GRAY);
                                textpaint.setAlpha(paint.getAlpha());
                                canvas
                                        .drawText(
                                                logoUrl,
                                                canvas.getWidth() / 2,
                                                f1 / 10F
                                                        + (logoBitmap.getHeight() + f1),
                                                textpaint);
                            }
                        }
                        // The load bar is drawn while loadProgress is 0 or more. It is a black
                        // track half the screen wide, centred, near the bottom, filled in white in
                        // proportion to the progress.
                        if (loadProgress >= 0) {
                            canvas.clipRect(0.0F, 0.0F, canvas.getWidth(), canvas
                                    .getHeight(), Region.Op.REPLACE);
                            Paint paint1 = new Paint();
                            paint1.setColor(Color.BLACK);
                            paint1.setStyle(Paint.Style.FILL);
                            Rect rect1 = new Rect();
                            // On an 800 x 480 screen the track spans x 200 to 600 and y 450 to
                            // 453.
                            rect1.left = (canvas.getWidth() - canvas.getWidth() / 2) / 2;
                            rect1.right = rect1.left + canvas.getWidth() / 2;
                            rect1.top = canvas.getHeight() - canvas.getHeight() / 16;
                            rect1.bottom = rect1.top + canvas.getHeight() / 128;
                            canvas.drawRect(rect1, paint1);
                            paint1.setColor(Color.WHITE);
                            paint1.setStyle(Paint.Style.FILL);
                            // With 16 of 64 steps done, the white part is a quarter of the track:
                            // 200 to 300 on an 800 px screen.
                            rect1.right = (int) ((double) (rect1.right - rect1.left) * ((double) loadProgress / (double) loadProgressMax))
                                    + rect1.left;
                            canvas.drawRect(rect1, paint1);

                        }

                        // The label is drawn at its current scroll offset, 10 px above the bottom
                        // edge.
                        if (Constants.label != null) {
                            canvas
                                    .clipRect(0.0F, 0.0F, canvas.getWidth(), canvas
                                            .getHeight(), Region.Op.REPLACE);
                            hudPaint.setTextAlign(Paint.Align.LEFT);
                            canvas.drawText(Constants.label,
                                    (float) labelOffset, canvas.getHeight()
                                            - 10F, hudPaint);
                        }
                        // Counts only frames that were drawn, for the frame-rate sample.
                        frameCounter++;
                    }
                }
            } catch (Exception exception) {
                // Any error from input, tick or drawing is logged and stops the loop.
                Log.e("BDTC", "error", exception);
                stopRequested = true;
            } finally {
                if (canvas != null) {
                    // The canvas is posted even after an error, so the surface stays usable.
                    surfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
            // The frame rate comes from the difficulty during the game, or from the last table
            // entry for bonus caves. The other screens use entry 0.
            int rateIndex = 0;
            if (State.GAME.equals(state) && null != logic) {
                if (logic.isBonusCave()) {
                    rateIndex = Constants.framesPerSecond.length - 1;
                } else {
                    rateIndex = logic.getDifficulty();
                }
            }
            // The FSS logo, IC logo and poster run at 60 frames a second; every other state, the
            // OpenFeint logo included, uses the table. At 25 frames a second the frame ends 40 ms
            // after it started.
            final long frameEnd = 1000 / (!State.FSS_LOGO.equals(state)
                    && !State.IC_LOGO.equals(state)
                    && !State.POSTER.equals(state) ?
                    Constants.framesPerSecond[rateIndex] : 60)
                    + frameStart;
            // Yields until the frame period is over instead of sleeping.
            do {
                if (SystemClock.elapsedRealtime() >= frameEnd) {
                    break;
                }
                Thread.yield();
            } while (true);
        } while (true);
        // After stopping, keys are released in logic, or if there is no logic, queued events and
        // touches are dropped.
        if (null == logic) {
            clearEvents();
            resetTouch();
        } else {
            logic.resetKeys(true);
        }
        // Set last so that join() stops waiting only after key state is reset.
        threadFinished = true;
        running = false;
        Log.d("BDTC", "controller thread stopped");
    }
}
