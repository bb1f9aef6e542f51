package net.norvalix.bdtc.achievements;

import android.util.Log;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.stats.StatsManager;

/**
 * Posted to the main thread every 10 seconds. Reads the recorded stats of every pack and unlocks
 * an achievement the first time its goal is met: a cave completed, the game completed, the secret
 * cave found, the game completed without losing a life. Each unlock is kept in the stats, so its
 * sound (slot 0) is requested only once.
 */
public final class AchievementChecker implements Runnable {

    private final SoundManager soundManager;

    public AchievementChecker(final SoundManager soundManager) {
        this.soundManager = soundManager;
    }

    @Override
    public void run() {
        final StatsManager stats = BDTC.statsManager;
        for (final CavePackSource pack : BDTC.caveSets) {
            boolean caveCompleted = false;
            // Caves are numbered from 1 to getCount() inclusive.
            for (int cave = 1; cave <= pack.getCount(); cave++) {
                caveCompleted |= stats.isCaveCompletedAnyDifficulty(pack, cave);
            }
            boolean gameCompleted = false;
            boolean noLifeLost = false;
            // Difficulty levels run from 0 to one less than the pack's stride.
            for (int level = 0; level < pack.getStride(); level++) {
                if (stats.isGameCompleted(pack, level)) {
                    gameCompleted = true;
                    // No life lost means the caves completed since the last lost life reach the
                    // pack's cave count. One completed difficulty that meets this is enough.
                    noLifeLost |= stats.getGameCompletedCavesSinceLifeLost(pack, level) >= pack
                            .getCount();
                }
            }
            unlock(stats, pack, "cave", caveCompleted);
            unlock(stats, pack, "game", gameCompleted);
            unlock(stats, pack, "secret", stats.isSecretCaveUnlocked(pack));
            unlock(stats, pack, "nolifelost", noLifeLost);
        }
    }

    private void unlock(final StatsManager stats, final CavePackSource pack, final String name,
            final boolean reached) {
        // A pack with hex id 0A gives the key achievement.0A.nolifelost.
        final String key = "achievement." + pack.getHexId() + "." + name;
        // Only the first unlock stores 1 and plays the sound; later runs see the stored value and
        // do nothing.
        if (reached && 0 == stats.get(key)) {
            stats.set(key, 1);
            Log.i("BDTC", "achievement unlocked: " + key);
            soundManager.requestSfx(0);
        }
    }
}
