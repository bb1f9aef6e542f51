package net.norvalix.bdtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.norvalix.bdtc.controller.GameController;
import net.norvalix.bdtc.controller.State;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Plays the host's part for BDTC under Robolectric: builds the activity, gives its GameView a
 * surface size (Robolectric fires no surfaceChanged), moves the clock for the worker thread and
 * runs what it posts to the main looper. start() prints each state the game passes.
 */
public final class Host {
    public final ActivityController<BDTC> built;

    private Host(final ActivityController<BDTC> built) {
        this.built = built;
    }

    /** Builds BDTC, gives the surface the view's size and runs to the main menu. */
    public static Host start() {
        // The host's media: MediaPlayer.create gives null for a sound Robolectric knows nothing of.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        final Host host = new Host(Robolectric.buildActivity(BDTC.class).setup());
        shadowOf(Looper.getMainLooper()).idle();
        resizeSurface();
        final long t0 = SystemClock.elapsedRealtime();
        State seen = null;
        String shown = null;
        for (final long end = System.nanoTime() + 120_000_000_000L;
                seen != State.MAIN_MENU && System.nanoTime() < end;) {
            step();
            seen = (State) read("state");
            final int loaded = (Integer) read("loadProgress");
            // the poster's progress bar, in quarters
            final String now = seen + (State.POSTER == seen && loaded >= 0
                    ? " loading " + loaded * 4 / (Integer) read("loadProgressMax") * 25 + "%" : "");
            if (null != seen && !now.equals(shown)) {
                System.out.printf("%6.2f s  %s%n", (SystemClock.elapsedRealtime() - t0) / 1000.0, now);
                shown = now;
            }
        }
        assertEquals(State.MAIN_MENU, seen);
        return host;
    }

    /** Gives the GameView's surface the view's current size, as the host would. */
    public static void resizeSurface() {
        final int w = BDTC.gameView.getWidth(), h = BDTC.gameView.getHeight();
        System.out.println("surface " + w + "x" + h);
        shadowOf(BDTC.gameView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, w, h);
    }

    /** Moves the clock one frame, gives the worker thread time for a tick and runs the posts. */
    public static void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        try {
            Thread.sleep(2);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Steps until done holds (30 s at most). */
    public static void await(final BooleanSupplier done) {
        for (final long end = System.nanoTime() + 30_000_000_000L;
                !done.getAsBoolean() && System.nanoTime() < end;) {
            step();
        }
        assertTrue(done.getAsBoolean());
    }

    /** A field of the running GameController. */
    public static Object read(final String name) {
        try {
            final Field f = GameController.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(BDTC.gameView.getController());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Pauses, stops and destroys the activity as the host does. onPause waits for the worker
     * thread, which waits on the clock, so a helper moves the clock meanwhile.
     */
    public void close() throws InterruptedException {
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
            built.pause().stop().destroy();
        } finally {
            clock.interrupt();
            clock.join();
        }
    }
}
