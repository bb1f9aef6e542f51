package net.norvalix.bdtc.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.android.vending.billing.GameDriver;
import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.lang.reflect.Field;
import java.util.List;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.cavepacks.Bdme2CavePack;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.controller.Controller;
import net.norvalix.bdtc.controller.Logic;
import net.norvalix.bdtc.model.GameMode;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * G12: what a game's end records, the leaderboard and the OpenFeint dashboard.
 */
@RunWith(RobolectricTestRunner.class)
public class GameEndTest {
    private GameDriver game;

    @After
    public void tearDown() throws Exception {
        if (game != null) {
            game.finish();
        }
    }

    /** The game ends as Logic ends it: game over, then the controller's save(). */
    private static void endGame(GameDriver game, int score, int difficulty, GameMode mode)
            throws Exception {
        Logic logic = (Logic) game.get("logic");
        logic.setDifficulty(difficulty);
        logic.setGameMode(mode);
        for (String name : new String[] {"score", "gameOver"}) {
            Field f = Logic.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(logic, "score".equals(name) ? (Object) score : (Object) true);
        }
        ((Controller) game.controller).setGameModel(BDTC.caveSets[0]);
        ((Controller) game.controller).save();
    }

    @Test
    public void gameOverKeepsHighScoresAndSendsANewOneToTheLeaderboard() throws Exception {
        game = new GameDriver();
        CavePackSource pack = BDTC.caveSets[0];
        endGame(game, 120, 1, GameMode.CLASSIC);
        endGame(game, 50, 1, GameMode.CLASSIC);
        assertEquals(120, BDTC.statsManager.getHighScore(pack, 1, GameMode.CLASSIC));
        assertEquals(0, BDTC.statsManager.getHighScore(pack, 1, GameMode.ZEN));
        assertEquals(0, BDTC.statsManager.getHighScore(pack, 0, GameMode.CLASSIC));
        assertTrue(game.until(() -> game.showing("mainMenu")));
        assertFalse(Dashboard.isOpen());

        OpenFeint.login("ann");
        game.step(20);
        int before = new Leaderboard("601244").getScores().size();
        endGame(game, 130, 1, GameMode.ZEN);
        assertTrue(game.until(Dashboard::isOpen));
        assertEquals("601244", Dashboard.getLeaderboardId());
        List<Score> scores = new Leaderboard("601244").getScores();
        assertEquals(before + 1, scores.size());
        assertEquals(130, scores.get(before).score);
        assertEquals("ann", scores.get(before).user.a);
        assertEquals(130, BDTC.statsManager.getHighScore(pack, 1, GameMode.ZEN));

        Dashboard.close();
        assertTrue(game.until(() -> !(Boolean) game.get("dashboardOpen") && game.showing("mainMenu")));
        OpenFeint.logoutUser();
    }

    @Test
    public void openFeintMenuItemOpensAndClosesTheDashboard() throws Exception {
        game = new GameDriver();
        game.choose(4);
        assertTrue(game.until(() -> (Boolean) game.get("dashboardOpen")));
        Dashboard.close();
        assertTrue(game.until(() -> !(Boolean) game.get("dashboardOpen") && game.showing("mainMenu")));
    }

    @Test
    public void completionsAreRecordedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        BDTC.deviceKey = new byte[] {7, 7, 7};
        CavePackSource pack = new Bdme2CavePack(context);
        StatsManager stats = new StatsManager();
        BDTC.statsManager = stats;
        stats.inc(StatsManager.TOTAL_CAVES_SINCE_LIFE_LOST);
        stats.inc(StatsManager.TOTAL_CAVES_SINCE_LIFE_LOST);
        stats.markCaveCompleted(pack, 3, 1);
        stats.markGameCompleted(pack, 1);
        stats.markSecretCaveUnlocked(pack);
        stats.inc(StatsManager.TOTAL_CAVES_SINCE_LIFE_LOST);
        assertTrue(StatsManager.save(stats, context));

        StatsManager read = StatsManager.load(context);
        assertTrue(read.isCaveCompleted(pack, 3, 1));
        assertFalse(read.isCaveCompleted(pack, 3, 0));
        assertTrue(read.isCaveCompletedAnyDifficulty(pack, 3));
        assertFalse(read.isCaveCompletedAnyDifficulty(pack, 4));
        assertTrue(read.isGameCompleted(pack, 1));
        assertFalse(read.isGameCompleted(pack, 0));
        assertEquals(2, read.getGameCompletedCavesSinceLifeLost(pack, 1));
        assertTrue(read.isSecretCaveUnlocked(pack));
    }
}
