/*
 * Loads and plays the game's sound effects through a SoundPool and its music through a
 * MediaPlayer. Effects live in 31 slots, and loading is spread over repeated preloadNext calls,
 * each loading one sound and calling the Step listener. During play, requestSfx records one wanted
 * slot and playRequested later plays it. setAudioManager must be called before any play, request
 * or music method, since they read the audio and ringer mode from it.
 */
package net.norvalix.bdtc.sound;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.util.Step;
import net.norvalix.bdtc.model.Options;

public final class SoundManager {

	private static final float SFX_DEFAULT_VOLUME = 0.8f;
	private static final float SFX_AMBIENT_VOLUME = 0.2f;
	private static final float SFX_FAINT_VOLUME = 0.1f;

	/**
	 * Indexed by slot 0 to 30; a zero in sfxIds or streamIds means no sound loaded or no stream
	 * recorded for that slot.
	 */
	private final int[] sfxIds = new int[31];
	private final float[] sfxVolumes = new float[31];
	private final int[] streamIds = new int[31];
	private final Options options;
	/**
	 * The slot for the next playRequested call; 4096 means none, and being above every slot it
	 * loses to any request.
	 */
	private int pendingSfx;
	private int loadStep;
	private SoundPool soundPool;
	private MediaPlayer musicPlayer;
	private boolean loaded;
	private Step listener;
	private Context context;
	private AudioManager audioManager;
	private boolean retroMode;

	public SoundManager(final Context context, final Step listener) {
		this.options = Options.getInstance();
		this.context = context;
		this.listener = listener;
		pendingSfx = 4096;

		setSfxVolumes(false);
	}

	/**
	 * The old stream is stopped and the old sound unloaded before the new one loads. A failed load
	 * leaves the slot at zero or below, and playRequested and loopSfx skip a zero slot.
	 */
	private void replaceSfx(final int id, final int resId) {
		stopSfx(id);
		soundPool.unload(sfxIds[id]);
		sfxIds[id] = 0;

		sfxIds[id] = loadSound(resId);
		if (sfxIds[id] <= 0) {
			Log.e("BDTC", "can't load sfx: " + id);
		}
	}

	/**
	 * Volumes are rebuilt from the default on each call, so leaving retro mode returns slot 16 to
	 * 0.8, and entering it returns slots 18, 19, 21 and 22 to 0.8.
	 */
	private void setSfxVolumes(final boolean retroMode) {
		for (int i = 0; i < sfxVolumes.length; i++) {
			sfxVolumes[i] = SFX_DEFAULT_VOLUME;
		}

		sfxVolumes[24] = 0.25f;
		sfxVolumes[0] = 0.75f; // cheevo
		if (retroMode) {
			sfxVolumes[16] = 0.25f; // magicwall
		} else {
			sfxVolumes[21] = sfxVolumes[19] = sfxVolumes[18] = SFX_AMBIENT_VOLUME;
			sfxVolumes[22] = SFX_FAINT_VOLUME;
		}
	}

	/**
	 * Returns zero while no pool exists; the listener hears of every load attempt until loading
	 * completes and it is dropped.
	 */
	private int loadSound(final int resId) {
		int soundId = 0;
		if (null != soundPool) {
			soundId = soundPool.load(context, resId, 1);
		}
		if (null != listener) {
			listener.execute();
		}
		return soundId;
	}

	private boolean canPlayMusic() {
		return AudioManager.MODE_NORMAL == audioManager.getMode()
				&& AudioManager.RINGER_MODE_NORMAL == audioManager.getRingerMode() ? options
				.isMusicEnabled() : false;
	}

	private boolean canPlaySfx() {
		return null != soundPool
				&& AudioManager.MODE_NORMAL == audioManager.getMode()
				&& AudioManager.RINGER_MODE_NORMAL == audioManager
						.getRingerMode() ? options.isSfxEnabled() : false;
	}

	/**
	 * Steps 1 to 12 fill slots 0 to 11, steps 13 to 28 fill the slot of the same number, and steps
	 * 29 to 31 fill slots 12, 29 and 30.
	 */
	public void preloadNext() {
		switch (loadStep) {
		case 0:
			soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			listener.execute();
			break;
		case 1:
			sfxIds[0] = loadSound(R.raw.cheevo);
			break;
		case 2:
			sfxIds[1] = loadSound(R.raw.crack);
			break;
		case 3:
			sfxIds[2] = loadSound(R.raw.lifelost);
			break;
		case 4:
			sfxIds[3] = loadSound(R.raw.countdown0);
			break;
		case 5:
			sfxIds[4] = loadSound(R.raw.countdown1);
			break;
		case 6:
			sfxIds[5] = loadSound(R.raw.countdown2);
			break;
		case 7:
			sfxIds[6] = loadSound(R.raw.countdown3);
			break;
		case 8:
			sfxIds[7] = loadSound(R.raw.countdown4);
			break;
		case 9:
			sfxIds[8] = loadSound(R.raw.countdown5);
			break;
		case 10:
			sfxIds[9] = loadSound(R.raw.countdown6);
			break;
		case 11:
			sfxIds[10] = loadSound(R.raw.countdown7);
			break;
		case 12:
			sfxIds[11] = loadSound(R.raw.countdown8);
			break;
		case 13:
			sfxIds[13] = loadSound(R.raw.cavecompleted);
			break;
		case 14:
			sfxIds[14] = loadSound(R.raw.enoughdiamonds);
			break;
		case 15:
			sfxIds[15] = loadSound(R.raw.amoeba);
			break;
		case 16:
			sfxIds[16] = loadSound(R.raw.magicwall);
			break;
		case 17:
			sfxIds[17] = loadSound(R.raw.explosion);
			break;
		case 18:
			sfxIds[18] = loadSound(R.raw.diamond);
			break;
		case 19:
			sfxIds[19] = loadSound(R.raw.diamonddrop);
			break;
		case 20:
			sfxIds[20] = loadSound(R.raw.boulderdrop);
			break;
		case 21:
			sfxIds[21] = loadSound(R.raw.walking);
			break;
		case 22:
			sfxIds[22] = loadSound(R.raw.digging);
			break;
		case 23:
			sfxIds[23] = loadSound(R.raw.pushboulder);
			break;
		case 24:
			sfxIds[24] = loadSound(R.raw.uncover);
			break;
		case 25:
			sfxIds[25] = loadSound(R.raw.amoeba_turning_to_diamonds);
			break;
		case 26:
			sfxIds[26] = loadSound(R.raw.amoeba_turning_to_boulders);
			break;
		case 27:
			sfxIds[27] = loadSound(R.raw.positive);
			break;
		case 28:
			sfxIds[28] = loadSound(R.raw.negative);
			break;
		case 29:
			sfxIds[12] = loadSound(R.raw.item_collected);
			break;
		case 30:
			sfxIds[29] = loadSound(R.raw.rotation);
			break;
		case 31:
			sfxIds[30] = loadSound(R.raw.hammering);
			break;
		// Runs on every call after step 31; the flag keeps the log and the dropping of the
		// listener to the first such call.
		default:
			if (!loaded) {
				Log.d("BDTC", "loading completed");
				loaded = true;
				listener = null;
			}
			break;
		}
		loadStep++;
	}

	/**
	 * Counts 9 down to 1 request slots 3 up to 11: count 9 gives 9 - 9 + 3 = 3, and count 1 gives
	 * 11.
	 */
	public void onCountdownTick(final int count) {
		if (canPlaySfx()) {
			if (count > 0 && count <= 9) {
				final int sfxBase = 3;
				requestSfx(9 - count + sfxBase);
			}
		}
	}

	public void setAudioManager(final AudioManager audioManager) {
		this.audioManager = audioManager;
	}

	/**
	 * Current music stops first, so a source whose music id is not positive leaves the level
	 * silent.
	 */
	public void playLevelMusic(final CavePackSource source) {
		if (canPlayMusic()) {
			stopMusic();

			Log.d("BDTC", "startBackgroundMusic");
			if (source.getMusicResId() > 0) {
				musicPlayer = MediaPlayer.create(context,
						source.getMusicResId());
				musicPlayer.setLooping(true);
				musicPlayer.setVolume(0.5f, 0.5f);
				musicPlayer.start();
			}
		}
	}

	/**
	 * Nothing happens before the pool exists or when the mode is unchanged; in the first case the
	 * mode is not stored either. Otherwise 18 slots are reloaded through replaceSfx.
	 */
	public void setRetroMode(final boolean retroMode) {
		if (null != soundPool && this.retroMode != retroMode) {
			this.retroMode = retroMode;

			replaceSfx(18,
					retroMode ? R.raw.retro_diamond : R.raw.diamond);
			replaceSfx(19, retroMode ? R.raw.retro_diamonddrop
					: R.raw.diamonddrop);
			replaceSfx(1, retroMode ? R.raw.retro_crack : R.raw.crack);
			replaceSfx(17,
					retroMode ? R.raw.retro_explosion : R.raw.explosion);
			replaceSfx(20, retroMode ? R.raw.retro_boulderdrop
					: R.raw.boulderdrop);
			replaceSfx(16, retroMode ? R.raw.retro_magicwall
					: R.raw.magicwall);
			replaceSfx(3, retroMode ? R.raw.retro_countdown0
					: R.raw.countdown0);
			replaceSfx(4, retroMode ? R.raw.retro_countdown1
					: R.raw.countdown1);
			replaceSfx(5, retroMode ? R.raw.retro_countdown2
					: R.raw.countdown2);
			replaceSfx(6, retroMode ? R.raw.retro_countdown3
					: R.raw.countdown3);
			replaceSfx(7, retroMode ? R.raw.retro_countdown4
					: R.raw.countdown4);
			replaceSfx(8, retroMode ? R.raw.retro_countdown5
					: R.raw.countdown5);
			replaceSfx(9, retroMode ? R.raw.retro_countdown6
					: R.raw.countdown6);
			replaceSfx(10, retroMode ? R.raw.retro_countdown7
					: R.raw.countdown7);
			replaceSfx(11, retroMode ? R.raw.retro_countdown8
					: R.raw.countdown8);
			replaceSfx(13, retroMode ? R.raw.retro_cavecompleted
					: R.raw.cavecompleted);
			replaceSfx(22, retroMode ? R.raw.retro_digging
					: R.raw.digging);
			replaceSfx(21, retroMode ? R.raw.retro_walking
					: R.raw.walking);

			setSfxVolumes(retroMode);
		}
	}

	public void release() {
		if (null != soundPool) {
			soundPool.release();
			soundPool = null;
		}
	}

	/**
	 * Only the lowest slot asked for since the last playRequested is kept: requests for 20, then
	 * 3, then 17 leave 3 pending.
	 */
	public void requestSfx(final int id) {
		if (canPlaySfx()) {
			if (id < pendingSfx) {
				pendingSfx = id;
			}
		}
	}

	public synchronized void playRequested() {
		if (null != soundPool
				&& AudioManager.MODE_NORMAL == audioManager.getMode()
				&& AudioManager.RINGER_MODE_NORMAL == audioManager
						.getRingerMode() && options.isSfxEnabled()) {
			// When the audio checks fail, the pending slot is kept for a later call.
			if (4096 != pendingSfx) {
				final int id = sfxIds[pendingSfx];
				if (0 != id) {
					final float volume = sfxVolumes[pendingSfx];
					streamIds[pendingSfx] = soundPool.play(id, volume, volume,
							0, 0, 1f);
					if (0 == streamIds[pendingSfx]) {
						Log.e("BDTC", "can't play sound: " + pendingSfx);
					}
				}

				// The slot is cleared even when its sound was not loaded, so that request is
				// dropped rather than retried.
				pendingSfx = 4096;
			}
		}
	}

	/**
	 * Loops endlessly at priority 1000 only when no stream is recorded for the slot; a stream left
	 * by playRequested also blocks it until stopSfx clears the slot.
	 */
	public void loopSfx(final int id) {
		if (canPlaySfx()) {
			if (0 == streamIds[id]) {
				final int sfxId = sfxIds[id];
				if (0 != sfxId) {
					final float volume = sfxVolumes[id];
					streamIds[id] = soundPool.play(sfxId, volume, volume, 1000,
							-1, 1f);
					if (0 != streamIds[id]) {
						Log.d("BDTC", "sound should be looping: " + id);
					} else {
						Log.e("BDTC", "can't loop sound: " + id);
					}
				}
			}

		}
	}

	public void stopAllSfx() {
		for (int i = 0; i < streamIds.length; i++) {
			stopSfx(i);
		}
	}

	public void stopSfx(final int id) {
		if (null != soundPool) {
			final int streamId = streamIds[id];
			if (0 != streamId) {
				// The stream is unlooped and muted before it stops; the slot is then cleared so
				// loopSfx can start it again.
				soundPool.setLoop(streamId, 0);
				soundPool.setVolume(streamId, 0f, 0f);
				soundPool.stop(streamId);
				streamIds[id] = 0;
			}
		}
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void playMenuMusic() {
		if (canPlayMusic()) {
			stopMusic();

			Log.d("BDTC", "startMenuMusic");
			musicPlayer = MediaPlayer.create(context, R.raw.menu_music);
			musicPlayer.setLooping(true);
			musicPlayer.setVolume(0.5f, 0.5f);
			musicPlayer.start();
		}
	}

	/**
	 * A released player is dropped, so a later play method must create a new one, and pause and
	 * resume do nothing until then.
	 */
	public void stopMusic() {
		Log.d("BDTC", "stopMusic");
		if (null != musicPlayer) {
			if (musicPlayer.isPlaying()) {
				musicPlayer.setVolume(0f, 0f);
				musicPlayer.stop();
			}
			musicPlayer.release();
			musicPlayer = null;
		}
	}

	public void pauseMusic() {
		Log.d("BDTC", "pauseMusic");
		if (null != musicPlayer) {
			if (musicPlayer.isPlaying()) {
				musicPlayer.pause();
			}
		}
	}

	public void resumeMusic() {
		Log.d("BDTC", "resumeMusic");
		if (null != musicPlayer) {
			// Starts the player whether or not it was paused.
			musicPlayer.start();
		}
	}

}
