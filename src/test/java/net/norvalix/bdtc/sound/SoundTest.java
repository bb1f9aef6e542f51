/*
 * Checks that sound effects follow the sfx setting and music follows the music setting. Music is
 * observed through Robolectric shadows of every MediaPlayer created, and effects through the
 * shadow of the sound pool, which records the resources it played.
 */
package net.norvalix.bdtc.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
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

	/**
	 * Shadows of the players created since the listener was set; the test clears it by hand
	 * between its two starts.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
	private Host host;

	@After
	public void tearDown() throws InterruptedException {
		if (host != null) {
			host.close();
		}
	}

	private void start(final boolean music, final boolean sfx) {
		// The listener is registered before Host.start so that players created during startup are
		// caught too.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		// The setup action calls Host.quiet first and then applies both settings.
		host = Host.start(() -> {
			Host.quiet();
			Options.getInstance().setMusicEnabled(music);
			Options.getInstance().setSfxEnabled(sfx);
		}, 800, 480);
	}

	/**
	 * Counts recorded players on resId that are in STARTED state; 0 when none matches.
	 */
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
		// The pool is read by reflection from the soundManager field.
		final SoundPool pool = (SoundPool) Host.get(Host.read("soundManager"), "soundPool");
		return shadowOf(pool).wasResourcePlayed(R.raw.uncover);
	}

	@Test
	public void effectsAndMusicFollowTheirSettings() throws InterruptedException {
		start(true, false);
		assertEquals(1, playing(R.raw.menu_music));
		// Entering a cave stops the menu music and starts the pack's own music; with effects off,
		// uncover never reaches the pool.
		Host.toCave(0, Options.getInstance().getDifficulty());
		assertEquals(0, playing(R.raw.menu_music));
		assertEquals(1, playing(BDTC.caveSets[0].getMusicResId()));
		assertEquals(false, uncoverPlayed());
		// The Host is closed and the list cleared so the second start counts only its own players.
		host.close();
		players.clear();

		start(false, true);
		Host.toCave(0, Options.getInstance().getDifficulty());
		// With music off, no MediaPlayer is created at all, while effects still play through the
		// pool.
		assertTrue(uncoverPlayed());
		assertEquals(0, players.size());
	}
}
