package net.norvalix.bdtc.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.model.ControlType;
import net.norvalix.bdtc.model.Options;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;

/** G6: every way of steering reaches Logic's keys in a cave, seen as Rockford's first step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

	/** BDTC as Robolectric starts it, with a sized surface and the clock played forward. */
	public static final class Game {
		public final BDTC activity;
		public final GameController controller;

		/** Starts the activity; options set by {@code before} hold from the logos on. */
		public Game(final Runnable before) {
			ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			activity = Robolectric.buildActivity(BDTC.class).setup().get();
			controller = (GameController) BDTC.gameView.getController();
			Options.getInstance().setShowIntroStory(false);
			Options.getInstance().setHintsType(Options.HINTS_NEVER);
			before.run();
			// The host's surface gives a canvas to draw on; Robolectric's gives none.
			final Canvas canvas = new Canvas(Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888));
			set(controller, "surfaceHolder", new ShadowSurfaceView.FakeSurfaceHolder() {
				@Override
				public Canvas lockCanvas() {
					return canvas;
				}
			});
			shadowOf(BDTC.gameView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 800, 480);
			showing(R.string.MenuName_MainMenu);
		}

		public void step() {
			ShadowSystemClock.advanceBy(Duration.ofMillis(20));
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}

		public void until(final String what, final BooleanSupplier done) {
			final long end = System.currentTimeMillis() + 90000;
			while (!done.getAsBoolean()) {
				if (System.currentTimeMillis() > end) {
					fail("no " + what + " (state " + controller.state + " " + logic().getSubState() + ")");
				}
				step();
			}
		}

		public State state() {
			return controller.state;
		}

		public Logic logic() {
			return (Logic) field(controller, "logic");
		}

		/** Waits until the menu with this caption is laid out. */
		public void showing(final int caption) {
			final String text = activity.getString(caption);
			until("menu " + text, () -> activity.findViewById(R.id.menuFrame).getVisibility() == View.VISIBLE
					&& text.contentEquals(((TextView) activity.findViewById(R.id.menuCaption)).getText()));
		}

		/** Clicks item {@code pos} of the menu shown under {@code caption}. */
		public void click(final int caption, final int pos) {
			showing(caption);
			final GridView grid = (GridView) activity.findViewById(R.id.menuContainer);
			View item = grid.getAdapter().getView(pos, null, grid);
			if (item instanceof LinearLayout) {
				item = ((LinearLayout) item).getChildAt(0);
			}
			item.performClick();
			step();
		}

		/** New Game, the first pack, its first cave, Forward: on to gameplay. */
		public void toCave() {
			click(R.string.MenuName_MainMenu, Logic.saveGameExists(activity) ? 1 : 0);
			click(R.string.MenuName_CavePack, 0);
			click(R.string.MenuName_CaveSelection, 0);
			showing(R.string.MenuName_GameModeDifficulty);
			activity.findViewById(R.id.menuButtonForward).performClick();
			until("gameplay", () -> State.GAME.equals(controller.state)
					&& SubState.GAMEPLAY.equals(logic().getSubState()));
		}

		/** Asks the worker thread to stop and lets it reach the check. */
		public void stop() {
			controller.pause();
			for (int i = 0; i < 20; i++) {
				step();
			}
		}
	}

	static Object field(final Object o, final String name) {
		try {
			final Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(final Object o, final String name, final Object value) {
		try {
			final Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			f.set(o, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private Game game;

	@After
	public void tearDown() {
		if (game != null) {
			game.stop();
		}
	}

	private int rockford() {
		final Logic logic = game.logic();
		return (Integer) field(logic, "rockfordY") * 40 + (Integer) field(logic, "rockfordX");
	}

	/** Dirt round Rockford, so any first step is open; then press, see the step, release. */
	private void expectStep(final int delta, final Runnable press, final Runnable release) {
		final byte[] objects = (byte[]) field(game.logic(), "caveObjects");
		final int from = rockford();
		for (int d : new int[] {-40, -1, 1, 40}) {
			objects[from + d] = (byte) Logic.DIRT;
		}
		press.run();
		game.until("step " + delta, () -> rockford() != from);
		final int to = rockford();
		release.run();
		for (int i = 0; i < 30; i++) {
			game.step();
		}
		assertEquals(delta, to - from);
	}

	private void key(final int action, final int code) {
		game.activity.dispatchKeyEvent(new KeyEvent(action, code));
	}

	private void touch(final int action, final int x, final int y) {
		final long t = SystemClock.uptimeMillis();
		BDTC.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void controls(final ControlType type) {
		Options.getInstance().setControlType(type);
		game.logic().controlTypeChanged();
	}

	/** A screen point where {@code key} gives {@code want}. */
	private int[] find(final java.util.function.IntBinaryOperator key, final int want) {
		for (int x = 0; x < 800; x += 4) {
			for (int y = 0; y < 480; y += 4) {
				if (key.applyAsInt(x, y) == want) {
					return new int[] {x, y};
				}
			}
		}
		throw new AssertionError("no point for key " + want);
	}

	@Test
	public void everyControlMovesRockford() {
		game = new Game(() -> Options.getInstance().setControlType(ControlType.TOUCH_DRAG));
		game.toCave();

		expectStep(-1, () -> key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT),
				() -> key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));

		expectStep(1, () -> {
			touch(MotionEvent.ACTION_DOWN, 400, 240);
			game.step();
			touch(MotionEvent.ACTION_MOVE, 460, 240);
		}, () -> touch(MotionEvent.ACTION_UP, 460, 240));

		controls(ControlType.VIRTUAL_KEYS_RIGHT_HANDED);
		final int[] up = find(game.logic()::getVirtualKey, 1);
		expectStep(-40, () -> touch(MotionEvent.ACTION_DOWN, up[0], up[1]),
				() -> touch(MotionEvent.ACTION_UP, up[0], up[1]));

		controls(ControlType.DPAD_LEFT_HANDED);
		final int[] down = find(game.logic()::getVirtualDpadKey, 2);
		expectStep(40, () -> touch(MotionEvent.ACTION_DOWN, down[0], down[1]),
				() -> touch(MotionEvent.ACTION_UP, down[0], down[1]));

		final long t = SystemClock.uptimeMillis();
		expectStep(-1, () -> BDTC.gameView.dispatchTrackballEvent(
				MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -1f, 0f, 0)), () -> { });
	}
}
