/*
 * Reads the controller's achievement check and the sound manager's SoundPool by reflection through
 * Host, then counts how often R.raw.cheevo is played. A completed cave or game must be turned into
 * its achievement and play the sound exactly once, however often the check runs.
 */
package net.norvalix.bdtc.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;



import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.sound.SoundManager;
import net.norvalix.bdtc.stats.StatsManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * G13: the controller's 10 s check turns recorded completions into achievements, each with the
 * achievement sound once.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementCheckerTest {
    /**
     * Always set by the only test, so tearDown closes it without a null check.
     */
    private Host host;

    @After
    public void tearDown() throws Exception {
        host.close();
    }

    @Test
    public void completingACaveThenAGameUnlocksEachAchievementOnce() throws Exception {
        host = Host.start();
        SoundManager sound = (SoundManager) Host.read("soundManager");
        SoundPool pool = (SoundPool) Host.get(sound, "soundPool");
        Runnable check = (Runnable) Host.read("achievementChecker");
        StatsManager stats = BDTC.statsManager;
        CavePackSource pack = BDTC.caveSets[0];
        // Achievements are counted in stats under this prefix plus "cave", "game" or "secret".
        String key = "achievement." + pack.getHexId() + ".";

        // Sound requests are played by the next game frame; playRequested stands in for it.
        stats.markCaveCompleted(pack, 2, 0);
        // Marking the cave completed records its achievement on its own, before the check runs;
        // the sound is requested at that point.
        Host.await(() -> stats.get(key + "cave") == 1);
        sound.playRequested();
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.cheevo).size());
        // Running the check again after the cave achievement plays nothing more, so the count
        // stays at 1.
        check.run();
        sound.playRequested();
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.cheevo).size());

        stats.markGameCompleted(pack, 0);
        check.run();
        // Two checks after the game completes still add only one play, giving 2 in total.
        check.run();
        sound.playRequested();
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.cheevo).size());
        assertEquals(1, stats.get(key + "game"));
        // Completing a cave and a game leaves the secret achievement untouched.
        assertEquals(0, stats.get(key + "secret"));
    }
}
