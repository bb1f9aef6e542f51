package net.norvalix.bdtc.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.controller.ControlsTest;
import net.norvalix.bdtc.model.Options;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** G16: effects follow the sfx setting, menu and level music the music setting. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SoundTest {

	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	private ControlsTest.Game game;

	@After
	public void tearDown() {
		if (game != null) {
			game.stop();
		}
	}

	private void start(final boolean music, final boolean sfx) {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		game = new ControlsTest.Game(() -> {
			Options.getInstance().setMusicEnabled(music);
			Options.getInstance().setSfxEnabled(sfx);
		});
	}

	private int playing(final int resId) {
		int n = 0;
		for (ShadowMediaPlayer p : players) {
			if (p.getSourceResId() == resId && p.getState() == ShadowMediaPlayer.State.STARTED) {
				n++;
			}
		}
		return n;
	}

	private boolean uncoverPlayed() {
		final SoundPool pool = (SoundPool) field(field(game.controller, "soundManager"), "soundPool");
		return shadowOf(pool).wasResourcePlayed(R.raw.uncover);
	}

	private static Object field(final Object o, final String name) {
		try {
			final Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void musicOnSfxOff() {
		start(true, false);
		assertEquals(1, playing(R.raw.menu_music));
		game.toCave();
		assertEquals(0, playing(R.raw.menu_music));
		assertEquals(1, playing(BDTC.caveSets[0].getMusicResId()));
		assertEquals(false, uncoverPlayed());
	}

	@Test
	public void sfxOnMusicOff() {
		start(false, true);
		game.toCave();
		assertTrue(uncoverPlayed());
		assertEquals(0, players.size());
	}
}
