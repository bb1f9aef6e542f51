package net.norvalix.bdtc.controller;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.model.ControlType;
import net.norvalix.bdtc.model.Options;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** G6: every way of steering reaches Logic's keys in a cave, seen as Rockford's first step. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ControlsTest {

	private Host host;

	@After
	public void tearDown() throws InterruptedException {
		if (host != null) {
			host.close();
		}
	}

	/**
	 * BDTC at its main menu on an 800x480 surface with a canvas, intro story and hints off; the
	 * control type set before the logos; then New Game into the first cave.
	 */
	private void toCave(final ControlType type) {
		// The setup runs before the logos, so the first cave starts with this control type already
		// set.
		host = Host.start(() -> {
			Host.quiet();
			Options.getInstance().setControlType(type);
		}, 800, 480);
		Host.toCave(0, Options.getInstance().getDifficulty());
	}

	private int rockford() {
		final Logic logic = Host.logic();
		// Logic stores cells 40 to a row, so a step changes this index by ±1 across and ±40 down
		// or up.
		return (Integer) Host.get(logic, "rockfordY") * 40 + (Integer) Host.get(logic, "rockfordX");
	}

	/** Dirt round Rockford, so any first step is open; then press, see the step, release. */
	private void expectStep(final int delta, final Runnable press, final Runnable release) {
		final byte[] objects = (byte[]) Host.get(Host.logic(), "caveObjects");
		final int from = rockford();
		// Up, left, right and down of Rockford.
		for (int d : new int[] {-40, -1, 1, 40}) {
			objects[from + d] = (byte) Logic.DIRT;
		}
		press.run();
		Host.await(() -> rockford() != from);
		final int to = rockford();
		release.run();
		// Frames after the release let Rockford stop before the next control is tried from his new
		// cell.
		Host.steps(30);
		assertEquals(delta, to - from);
	}

	private void key(final int action, final int code) {
		BDTC.instance.dispatchKeyEvent(new KeyEvent(action, code));
	}

	private void touch(final int action, final int x, final int y) {
		final long t = SystemClock.uptimeMillis();
		BDTC.gameView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private void controls(final ControlType type) {
		Options.getInstance().setControlType(type);
		// Logic is told of the change so the cave in progress uses the new touch layout.
		Host.logic().controlTypeChanged();
	}

	/** A screen point where {@code key} gives {@code want}. */
	private int[] find(final java.util.function.IntBinaryOperator key, final int want) {
		// The screen is scanned every 4 pixels, so a key area narrower than that could be missed.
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
		toCave(ControlType.TOUCH_DRAG);

		expectStep(-1, () -> key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT),
				() -> key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));

		expectStep(1, () -> {
			// The frame between press and move lets the press be seen first; the 60-pixel drag to
			// the right steps right.
			touch(MotionEvent.ACTION_DOWN, 400, 240);
			Host.step();
			touch(MotionEvent.ACTION_MOVE, 460, 240);
		}, () -> touch(MotionEvent.ACTION_UP, 460, 240));

		controls(ControlType.VIRTUAL_KEYS_RIGHT_HANDED);
		// Virtual key 1 is the one that steps up (-40).
		final int[] up = find(Host.logic()::getVirtualKey, 1);
		expectStep(-40, () -> touch(MotionEvent.ACTION_DOWN, up[0], up[1]),
				() -> touch(MotionEvent.ACTION_UP, up[0], up[1]));

		controls(ControlType.DPAD_LEFT_HANDED);
		// Dpad key 2 is the one that steps down (+40).
		final int[] down = find(Host.logic()::getVirtualDpadKey, 2);
		expectStep(40, () -> touch(MotionEvent.ACTION_DOWN, down[0], down[1]),
				() -> touch(MotionEvent.ACTION_UP, down[0], down[1]));

		final long t = SystemClock.uptimeMillis();
		// A trackball move needs no release; a dx of -1 steps left.
		expectStep(-1, () -> BDTC.gameView.dispatchTrackballEvent(
				MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, -1f, 0f, 0)), () -> { });
	}
}
