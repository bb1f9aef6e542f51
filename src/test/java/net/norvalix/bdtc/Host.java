package net.norvalix.bdtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.controller.GameController;
import net.norvalix.bdtc.controller.Logic;
import net.norvalix.bdtc.controller.State;
import net.norvalix.bdtc.controller.SubState;
import net.norvalix.bdtc.graphics.BitmapCache;
import net.norvalix.bdtc.menu.Menu;
import net.norvalix.bdtc.menu.MenuListener;
import net.norvalix.bdtc.model.GameMode;
import net.norvalix.bdtc.model.MenuItem;
import net.norvalix.bdtc.model.Options;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The one harness of the game's tests: plays the host's part for BDTC under Robolectric. It builds
 * the activity, gives its GameView a surface size (Robolectric fires no surfaceChanged), moves the
 * clock for the worker thread and runs what it posts to the main looper; it reads and writes
 * fields, waits for menus and plays them as a player does. start() prints each state the game
 * passes.
 */
public final class Host {
    /** The most steps a wait takes: two minutes of game time (wall time runs out on a loaded machine). */
    public static final int STEPS = 6000;

    /**
     * The length the host gives every sound: an hour, so no looping music ends in a test.
     * Robolectric's player schedules the next loop twice at each loop's end, so a short looping
     * sound doubles its pending events every loop and soon stalls the main looper.
     */
    private static final int MEDIA_LENGTH = 3600000;

    /**
     * Kept so close() can pause, stop and destroy the activity.
     */
    public final ActivityController<BDTC> built;

    private Host(final ActivityController<BDTC> built) {
        this.built = built;
    }

    /** Builds BDTC, gives the surface the view's size and runs to the main menu. */
    public static Host start() {
        // A width of -1 gives the view's size and no canvas.
        return start(null, -1, -1);
    }

    /**
     * Builds BDTC and runs it to the main menu. before (null: nothing) runs first, so options it
     * sets hold from the logos on. With a width of 0 or more the surface gets that size (0: the
     * view's) and gives the worker a canvas of it, as a device's does: Logic counts its frames in
     * doDraw, which runs only with a canvas, so caves need one (and the test
     * {@code @GraphicsMode(NATIVE)}); with -1 the surface has the view's size and no canvas.
     */
    public static Host start(final Runnable before, final int width, final int height) {
        // The host's media: MediaPlayer.create gives null for a sound Robolectric knows nothing of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH, 0));
        final Host host = new Host(Robolectric.buildActivity(BDTC.class).setup());
        // before runs after setup but before the looper is idled, so nothing setup posted has run
        // yet.
        if (null != before) {
            before.run();
        }
        // Runs what setup posted, so the view is laid out before its size is read.
        shadowOf(Looper.getMainLooper()).idle();
        if (width < 0) {
            resizeSurface();
        } else {
            // A width of 0 takes both sizes from the view; height is then ignored.
            final int w = 0 == width ? BDTC.gameView.getWidth() : width;
            final int h = 0 == width ? BDTC.gameView.getHeight() : height;
            // One canvas, handed out by every lockCanvas; the holder is swapped in before
            // surfaceChanged, so the worker draws into it.
            final Canvas canvas = new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888));
            set(controller(), "surfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
                @Override
                public Canvas lockCanvas() {
                    return canvas;
                }
            });
            System.out.println("surface " + w + "x" + h + " with a canvas");
            // Robolectric never fires surfaceChanged by itself, so it is fired here after the
            // holder swap.
            shadowOf(BDTC.gameView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
        }
        // Robolectric's clock, so the printed seconds are game time, not wall time.
        final long t0 = SystemClock.elapsedRealtime();
        State seen = null;
        String shown = null;
        for (int i = 0; i < STEPS && seen != State.MAIN_MENU; i++) {
            step();
            seen = (State) read("state");
            // A negative loadProgress means no load is under way.
            final int loaded = (Integer) read("loadProgress");
            // the poster's progress bar, in quarters
            final String now = seen + (State.POSTER == seen && loaded >= 0
                    ? " loading " + loaded * 4 / (Integer) read("loadProgressMax") * 25 + "%" : "");
            // A line is printed only when the text changes, and a null state is skipped.
            if (null != seen && !now.equals(shown)) {
                System.out.printf("%6.2f s  %s%n", (SystemClock.elapsedRealtime() - t0) / 1000.0, now);
                shown = now;
            }
        }
        // Fails if the main menu is not reached in STEPS steps.
        assertEquals(State.MAIN_MENU, seen);
        // The state alone is not enough; this waits until the menu is laid out on screen.
        showing(R.string.MenuName_MainMenu);
        return host;
    }

    /** Intro story and hints off, for a start's before: the menus lead straight into a cave. */
    public static void quiet() {
        Options.getInstance().setShowIntroStory(false);
        Options.getInstance().setHintsType(Options.HINTS_NEVER);
    }

    /**
     * Creates BDTC without resuming it, so no worker thread runs and a test drives the controller
     * itself; the renderer is loaded and laid out for 800x480, hints are off, the mode classic.
     */
    public static GameController create() {
        // the level music opens, as on a device (Robolectric knows no media by itself)
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(MEDIA_LENGTH, 0));
        // create only: no start or resume, so no worker thread.
        Robolectric.buildActivity(BDTC.class).create();
        final BitmapCache renderer = (BitmapCache) read("bitmapCache");
        // Loads every bitmap here, one per call, rather than across frames.
        while (!renderer.isLoaded()) {
            renderer.loadNextBitmap();
        }
        renderer.configureForSize(800, 480);
        Options.getInstance().setHintsType(Options.HINTS_NEVER);
        Options.getInstance().setGameMode(GameMode.CLASSIC);
        return controller();
    }

    /** Starts the cave as Forward in the mode/difficulty menu does; the Logic it made. */
    public static Logic startCave(final CavePackSource pack, final int caveNum) {
        set(controller(), "cavePack", pack);
        set(controller(), "caveNumber", caveNum);
        set(controller(), "resumeSavedGame", false);
        // startGame is private and reads the fields just set, so they must be set first.
        call(controller(), "startGame");
        return logic();
    }

    /** Gives the GameView's surface the view's current size, as the host would. */
    public static void resizeSurface() {
        final int w = BDTC.gameView.getWidth(), h = BDTC.gameView.getHeight();
        System.out.println("surface " + w + "x" + h);
        shadowOf(BDTC.gameView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
    }

    /** Moves the clock one frame, gives the worker thread time for a tick and runs the posts. */
    public static void step() {
        // idleFor moves the clock 20 ms and runs what falls due on the main looper.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            // A real 2 ms sleep gives the worker thread time to run its tick.
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** That many steps. */
    public static void steps(final int n) {
        for (int i = 0; i < n; i++) {
            step();
        }
    }

    /** Steps until done holds, STEPS steps at most. */
    public static void await(final BooleanSupplier done) {
        // done is checked before each step, so no step is taken if it already holds.
        for (int i = 0; i < STEPS && !done.getAsBoolean(); i++) {
            step();
        }
        // Checked once more, since done may become true on the last step.
        if (!done.getAsBoolean()) {
            final Logic logic = logic();
            // The message names the state and substate reached; logic is null before a game
            // starts.
            fail("not reached in " + STEPS + " steps (state " + read("state") + ", "
                    + (null == logic ? null : logic.getSubState()) + ")");
        }
    }

    public static GameController controller() {
        return (GameController) BDTC.gameView.getController();
    }

    public static Logic logic() {
        return (Logic) read("logic");
    }

    /** A field of the running GameController. */
    public static Object read(final String name) {
        return get(controller(), name);
    }

    /** A field of o, private or not. */
    public static Object get(final Object o, final String name) {
        try {
            // The field lookup walks up the superclasses.
            return field(o, name).get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Sets a field of o, private or not. */
    public static void set(final Object o, final String name, final Object value) {
        try {
            field(o, name).set(o, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Calls a method of o without arguments, private or not. */
    public static Object call(final Object o, final String name) {
        try {
            // getDeclaredMethod finds only methods of o's own class, not inherited ones, unlike
            // field().
            final Method m = o.getClass().getDeclaredMethod(name);
            m.setAccessible(true);
            return m.invoke(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(final Object o, final String name) throws NoSuchFieldException {
        // The first match going up wins, so a subclass field hides a superclass field of the same
        // name.
        for (Class<?> c = o.getClass(); null != c; c = c.getSuperclass()) {
            try {
                final Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // on to the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /**
     * Whether a cave is being played. Read under the controller's lock, which a menu choice holds
     * on the game thread while it starts or loads a game, so a game is seen only once it is set up.
     */
    public static boolean playing() {
        // The controller's own lock, the one a menu choice holds on the game thread.
        synchronized (controller()) {
            return State.GAME == read("state") && SubState.GAMEPLAY == logic().getSubState();
        }
    }

    public static View view(final int id) {
        return BDTC.instance.findViewById(id);
    }

    public static String text(final int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public static boolean shows(final int id) {
        return View.VISIBLE == view(id).getVisibility();
    }

    /** Item i of the menu laid out. */
    public static View item(final int i) {
        final GridView grid = (GridView) view(R.id.menuContainer);
        // A fresh view from the adapter, not the grid's child on screen.
        return grid.getAdapter().getView(i, null, grid);
    }

    /** The words of the menu's items; a picture reads "[image]", a hidden place "". */
    public static List<String> items() {
        final List<String> words = new ArrayList<String>();
        final GridView grid = (GridView) view(R.id.menuContainer);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            final View v = item(i);
            // A hidden item gives "", a text item its words, any other view "[image]".
            words.add(View.VISIBLE != v.getVisibility() ? ""
                    : v instanceof TextView ? ((TextView) v).getText().toString() : "[image]");
        }
        return words;
    }

    /**
     * Whether the menu with this caption is the controller's current menu and is laid out on
     * screen under its caption.
     */
    public static boolean menuShows(final int caption) {
        final String want = BDTC.instance.getString(caption);
        final Menu current = (Menu) read("currentMenu");
        // Both the controller's menu and the caption on screen must match, so a menu set but not
        // yet laid out does not count.
        return null != current && want.equals(current.getCaption())
                && shows(R.id.menuFrame) && want.equals(text(R.id.menuCaption));
    }

    /** Waits until the menu with this caption shows. */
    public static void showing(final int caption) {
        await(() -> menuShows(caption));
    }

    /** Waits for the menu under this caption and clicks its item i (a row's first child). */
    public static void click(final int caption, final int i) {
        showing(caption);
        final View v = item(i);
        (v instanceof LinearLayout ? ((LinearLayout) v).getChildAt(0) : v).performClick();
    }

    /** Waits for the menu under this caption and clicks its item that reads word. */
    public static void click(final int caption, final String word) {
        showing(caption);
        // indexOf finds the first match, so with duplicate words the first such item is clicked.
        final int i = items().indexOf(word);
        assertTrue("no item " + word, i >= 0);
        click(caption, i);
    }

    /** Chooses the item with this id in the menu showing, as its click does. */
    public static void choose(final int id) {
        final Menu menu = (Menu) read("currentMenu");
        for (int i = 0; i < menu.getMenuItemCount(); i++) {
            final MenuItem item = menu.getMenuItem(i);
            // Calls the controller's listener straight from the test thread, without a view.
            if (item.getId() == id) {
                ((MenuListener) controller()).onMenuItemClicked(menu, item);
                return;
            }
        }
        throw new AssertionError("no item " + id + " in " + menu);
    }

    public static void button(final int id) {
        view(id).performClick();
    }

    /** A key pressed for a few frames, then let go. */
    public static void key(final int code) {
        // Held for three frames, so the game sees the key down on at least one tick.
        BDTC.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        steps(3);
        BDTC.instance.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The slider of the mode/difficulty menu moved to this difficulty, as a finger moves it. */
    public static void difficulty(final int d) {
        // Item 1's second child holds the slider; the loop goes down through first children until
        // it finds a SeekBar.
        View v = ((LinearLayout) item(1)).getChildAt(1);
        while (!(v instanceof SeekBar)) {
            v = ((ViewGroup) v).getChildAt(0);
        }
        ((SeekBar) v).setProgress(d);
        // Waits until the option itself holds the new difficulty.
        await(() -> d == Options.getInstance().getDifficulty());
    }

    /** New Game (intro off), the first pack, the cave at this place, Forward, on to gameplay. */
    public static void toCave(final int place, final int difficulty) {
        // With the intro off, New Game leads straight to the pack menu.
        Options.getInstance().setShowIntroStory(false);
        // New Game is found by its words; the later menus are clicked by place.
        click(R.string.MenuName_MainMenu, BDTC.instance.getString(R.string.NewGame));
        click(R.string.MenuName_CavePack, 0);
        click(R.string.MenuName_CaveSelection, place);
        showing(R.string.MenuName_GameModeDifficulty);
        difficulty(difficulty);
        button(R.id.menuButtonForward);
        await(Host::playing);
    }

    /**
     * Pauses, stops and destroys the activity as the host does. onPause waits for the worker
     * thread, which waits on the clock, so a helper moves the clock meanwhile.
     */
    public void close() throws InterruptedException {
        // This helper moves the clock while onPause waits for the worker thread.
        final Thread clock = new Thread(() -> {
            while (!Thread.currentThread().isInterrupted()) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(20));
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.start();
        try {
            // This blocks until the worker thread has finished.
            built.pause().stop().destroy();
        } finally {
            // Interrupt and join in finally, so the helper never outlives the test even if closing
            // throws.
            clock.interrupt();
            clock.join();
        }
    }
}
