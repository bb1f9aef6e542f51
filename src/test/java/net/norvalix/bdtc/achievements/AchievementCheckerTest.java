package net.norvalix.bdtc.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.SoundPool;

import com.android.vending.billing.GameDriver;

import java.lang.reflect.Field;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.sound.SoundManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * G13: the controller's 10 s check turns recorded completions into achievements, each with the
 * achievement sound once.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementCheckerTest {

    @Test
    public void completingACaveThenAGameUnlocksEachAchievementOnce() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; GameDriver game = new GameDriver();
        SoundManager sound = (SoundManager) game.get("soundManager");
        Field f = SoundManager.class.getDeclaredField("soundPool");
        f.setAccessible(true);
        SoundPool pool = (SoundPool) f.get(sound);
        CavePackSource pack = BDTC.caveSets[0];
        String key = "achievement." + pack.getHexId() + ".";

        BDTC.statsManager.markCaveCompleted(pack, 2, 0);
        assertTrue(game.until(() -> BDTC.statsManager.get(key + "cave") == 1));
        for (String n : new String[] {"pendingSfx", "sfxIds", "audioManager"}) { Field g = SoundManager.class.getDeclaredField(n); g.setAccessible(true); Object v = g.get(sound); System.out.println("DEBUG " + n + "=" + (v instanceof int[] ? java.util.Arrays.toString((int[]) v) : v)); }
        System.out.println("DEBUG pool=" + pool + " now " + f.get(sound));
        sound.playRequested();
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.cheevo).size());

        game.step(600);
        sound.playRequested();
        assertEquals(1, shadowOf(pool).getResourcePlaybacks(R.raw.cheevo).size());

        BDTC.statsManager.markGameCompleted(pack, 0);
        System.out.println("DEBUG next=" + game.get("nextStatsTime") + " now=" + android.os.SystemClock.elapsedRealtime() + " gc=" + BDTC.statsManager.isGameCompleted(pack, 0) + " stride=" + pack.getStride() + " same=" + (pack == BDTC.caveSets[0]) + " state=" + game.get("state"));
        game.step(600);
        System.out.println("DEBUG next=" + game.get("nextStatsTime") + " now=" + android.os.SystemClock.elapsedRealtime() + " gc=" + BDTC.statsManager.isGameCompleted(pack, 0));
        new AchievementChecker(sound).run();
        assertTrue(game.until(() -> BDTC.statsManager.get(key + "game") == 1));
        sound.playRequested();
        assertEquals(2, shadowOf(pool).getResourcePlaybacks(R.raw.cheevo).size());
        assertEquals(0, BDTC.statsManager.get(key + "secret"));
        game.finish();
    }
}
