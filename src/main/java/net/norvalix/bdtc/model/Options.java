/*
 * Holds the game's user settings in one shared instance, with getters, setters and toggles. load
 * replaces the fields from an encrypted serialized copy in the bd2settings file, falling back to
 * defaults when that fails, and save writes the whole object back the same way. Hints are tracked
 * per cave in a map keyed by cave pack id and cave number, and shouldDisplayHint combines that map
 * with the hint mode.
 */
package net.norvalix.bdtc.model;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.storage.CipherStreams;

public final class Options implements Serializable {

	/**
	 * Hint modes, cycled in this order by toggleHintType.
	 */
	public static final int HINTS_NEVER = 0;

	public static final int HINTS_ONCE = 1;

	public static final int HINTS_ALWAYS = 2;

	/**
	 * Part of the saved file's format: a changed value makes load fail and fall back to defaults.
	 */
	private static final long serialVersionUID = -8198060497621786548L;

	/**
	 * Created eagerly. load copies fields into it rather than replacing it, so references obtained
	 * from getInstance stay valid.
	 */
	private static final Options instance = new Options();

	private ControlType controlType;
	private int difficulty;
	private GameMode gameMode;
	/**
	 * Keys come from hintKey, and a value is Boolean.TRUE once that cave's hint has been shown.
	 */
	private Map hintDisplayed;
	private int hintsType;
	private boolean musicEnabled;
	private boolean openFeintAutoLogin;
	private boolean righty;
	private boolean sendAnonymousUsageStatistics;
	private boolean sfxEnabled;
	private boolean vibraEnabled;
	private boolean zoomEnabled;
	private double zoomFactor;
	private boolean showIntroStory;

	private Options() {
		setDefaults();
	}

	private static String hintKey(final CavePackSource cavePackSource,
			final int cave) {
		// A pack with hex id 3f and cave 4 gives the key "3f/4".
		return cavePackSource.getHexId() + "/" + cave;
	}

	/**
	 * Used by the constructor and by load on failure. It also replaces the hint map with an empty
	 * one, so every hint counts as unshown again.
	 */
	private void setDefaults() {
		musicEnabled = true;
		sfxEnabled = true;
		vibraEnabled = true;
		hintsType = HINTS_ONCE;
		controlType = ControlType.DPAD_RIGHT_HANDED;
		hintDisplayed = new HashMap();
		showIntroStory = true;
		zoomFactor = 1.0;
		righty = true;
		zoomEnabled = true;
		sendAnonymousUsageStatistics = false;
		openFeintAutoLogin = false;
		gameMode = GameMode.CLASSIC;
		difficulty = 0;
	}

	public static Options getInstance() {
		return instance;
	}

	public final ControlType getControlType() {
		return controlType;
	}

	public final int getDifficulty() {
		return difficulty;
	}

	public final GameMode getGameMode() {
		return gameMode;
	}

	public final int getHintsType() {
		return hintsType;
	}

	public final double getZoomFactor() {
		// The stored factor survives while zoom is off, so turning zoom back on restores it.
		return zoomEnabled ? zoomFactor : 1.0;
	}

	public final boolean isMusicEnabled() {
		return musicEnabled;
	}

	public final boolean isOpenFeintAutoLogin() {
		return openFeintAutoLogin;
	}

	public final boolean isRighty() {
		return righty;
	}

	public final boolean isSendAnonymousUsageStatistics() {
		return sendAnonymousUsageStatistics;
	}

	public final boolean isSfxEnabled() {
		return sfxEnabled;
	}

	public final boolean isShowIntroStory() {
		return showIntroStory;
	}

	public final boolean isVibraEnabled() {
		return vibraEnabled;
	}

	public final boolean isZoomEnabled() {
		return zoomEnabled;
	}

	/**
	 * load and save lock the instance against each other, but the setters do not lock. Reading
	 * into a separate object and copying fields keeps the singleton's identity, and the hint map
	 * is taken over by reference. A missing file and any other error both reset every setting to
	 * its default.
	 */
	public final synchronized void load(final Context context) {
		Log.d("BDTC", "loading options");
		ObjectInputStream ois = null;
		try {
			ois = CipherStreams.openEncryptedInput(context, "bd2settings");
			final Options o = (Options) ois.readObject();
			this.controlType = o.controlType;
			this.righty = o.righty;
			this.hintDisplayed = o.hintDisplayed;
			this.hintsType = o.hintsType;
			this.musicEnabled = o.musicEnabled;
			this.sendAnonymousUsageStatistics = o.sendAnonymousUsageStatistics;
			this.sfxEnabled = o.sfxEnabled;
			this.showIntroStory = o.showIntroStory;
			this.vibraEnabled = o.vibraEnabled;
			this.zoomEnabled = o.zoomEnabled;
			this.zoomFactor = o.zoomFactor;
			this.openFeintAutoLogin = o.openFeintAutoLogin;
			this.gameMode = o.gameMode;
			this.difficulty = o.difficulty;
		} catch (final FileNotFoundException fnfe) {
			setDefaults();
		} catch (final Exception ex) {
			Log.e("BDTC", "error", ex);
			setDefaults();
		} finally {
			try {
				if (null != ois) {
					ois.close();
				}
			} catch (final IOException ex) {
				Log.e("BDTC", "error", ex);
			}
		}
	}

	public final synchronized void save(final Context context) {
		Log.d("BDTC", "saving options");
		ObjectOutputStream oos = null;
		try {
			oos = CipherStreams.openEncryptedOutput(context, "bd2settings");
			// Writes this whole object, so every field, including the hint map, is persisted.
			// Failures are logged and otherwise ignored.
			oos.writeObject(this);
			oos.flush();
		} catch (final Exception ex) {
			Log.e("BDTC", "error", ex);
		} finally {
			try {
				if (null != oos) {
					oos.close();
				}
			} catch (final IOException ex) {
				Log.e("BDTC", "error", ex);
			}
		}
	}

	public final void setControlType(final ControlType controlType) {
		this.controlType = controlType;
	}

	public final void setDifficulty(final int difficulty) {
		this.difficulty = difficulty;
	}

	public final void setGameMode(final GameMode gameMode) {
		this.gameMode = gameMode;
	}

	public final void setHintDisplayed(final CavePackSource cavePackSource,
			final int cave) {
		final String key = hintKey(cavePackSource, cave);
		hintDisplayed.put(key, Boolean.TRUE);
	}

	public final void setHintsType(final int hintsType) {
		this.hintsType = hintsType;
	}

	public final void setMusicEnabled(final boolean musicEnabled) {
		this.musicEnabled = musicEnabled;
	}

	public final void setOpenFeintAutoLogin(final boolean openFeintAutoLogin) {
		this.openFeintAutoLogin = openFeintAutoLogin;
	}

	public final void setRighty(final boolean righty) {
		this.righty = righty;
	}

	public final void setSendAnonymousUsageStatistics(
			final boolean sendAnonymousUsageStatistics) {
		this.sendAnonymousUsageStatistics = sendAnonymousUsageStatistics;
	}

	public final void setSfxEnabled(final boolean sfxEnabled) {
		this.sfxEnabled = sfxEnabled;
	}

	public final void setShowIntroStory(final boolean showIntroStory) {
		this.showIntroStory = showIntroStory;
	}

	public final void setVibraEnabled(final boolean vibraEnabled) {
		this.vibraEnabled = vibraEnabled;
	}

	public final void setZoomEnabled(final boolean zoomEnabled) {
		this.zoomEnabled = zoomEnabled;
	}

	public final void setZoomFactor(final double zoomFactor) {
		this.zoomFactor = zoomFactor;
	}

	public final boolean shouldDisplayHint(
			final CavePackSource cavePackSource, final int cave) {

		boolean show;
		// In HINTS_ONCE mode a cave's hint shows until setHintDisplayed records it; a missing
		// entry means it has not been shown yet.
		if (HINTS_ALWAYS == hintsType) {
			show = true;
		} else if (hintsType == HINTS_NEVER) {
			show = false;
		} else {
			final String key = hintKey(cavePackSource, cave);
			final Boolean displayed = (Boolean) hintDisplayed.get(key);
			if (null == displayed) {
				show = true;
			} else {
				show = !displayed.booleanValue();
			}
		}
		return show;
	}

	public final void toggleHintType() {
		// Cycles NEVER to ONCE to ALWAYS and back to NEVER, that is 0, 1, 2, 0.
		hintsType++;
		if (hintsType > HINTS_ALWAYS) {
			hintsType = HINTS_NEVER;
		}
	}

	public final void toggleMusic() {
		musicEnabled = !musicEnabled;
	}

	public final void toggleSendAnonymousUsageStatistics() {
		sendAnonymousUsageStatistics = !sendAnonymousUsageStatistics;
	}

	public final void toggleSfx() {
		sfxEnabled = !sfxEnabled;
	}

	public final void toggleVibra() {
		vibraEnabled = !vibraEnabled;
	}

	public final void toggleZoom() {
		zoomEnabled = !zoomEnabled;
	}
}
