/*
 * Checks what a game's end records. High scores are kept per pack, difficulty and mode in
 * BDTC.statsManager. When a player is signed in, the score is also posted to the leaderboard and
 * the dashboard opens. endGame sets the logic's fields by reflection and then calls the
 * controller's gameplayFinished, so the end is handled as after a real game over. The last test
 * saves completions with a StatsManager of its own, without a Host, and loads them back.
 */
package net.norvalix.bdtc.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.openfeint.api.OpenFeint;
import com.openfeint.api.resource.Leaderboard;
import com.openfeint.api.resource.Score;
import com.openfeint.api.ui.Dashboard;

import java.util.List;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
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
    private Host host;

    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.close();
        }
    }

    /** The game ends as Logic ends it: game over, then the controller's save(). */
    private static void endGame(int score, int difficulty, GameMode mode) {
        Logic logic = Host.logic();
        // Difficulty and mode select the high-score slot; score and gameOver are set by
        // reflection.
        logic.setDifficulty(difficulty);
        logic.setGameMode(mode);
        Host.set(logic, "score", score);
        Host.set(logic, "gameOver", true);
        ((Controller) Host.controller()).setCavePack(BDTC.caveSets[0]);
        ((Controller) Host.controller()).gameplayFinished();
    }

    @Test
    public void gameOverKeepsHighScoresAndSendsANewOneToTheLeaderboard() throws Exception {
        host = Host.start();
        CavePackSource pack = BDTC.caveSets[0];
        endGame(120, 1, GameMode.CLASSIC);
        // A later 50 in the same slot leaves 120 in place, and the other slots read 0.
        endGame(50, 1, GameMode.CLASSIC);
        assertEquals(120, BDTC.statsManager.getHighScore(pack, 1, GameMode.CLASSIC));
        assertEquals(0, BDTC.statsManager.getHighScore(pack, 1, GameMode.ZEN));
        assertEquals(0, BDTC.statsManager.getHighScore(pack, 0, GameMode.CLASSIC));
        // With nobody signed in, the game returns to the main menu and no dashboard opens.
        Host.showing(R.string.MenuName_MainMenu);
        assertFalse(Dashboard.isOpen());

        // login posts the delegate's callback to the main thread, and the steps let it run before
        // the next game end.
        OpenFeint.login("ann");
        Host.steps(20);
        // The count is taken first because the board may already hold scores; the new entry must
        // land at index before.
        int before = new Leaderboard("601244").getScores().size();
        // 130 for ZEN at difficulty 1 is posted under the current user and opens the dashboard on
        // that board. It also becomes that slot's high score.
        endGame(130, 1, GameMode.ZEN);
        Host.await(Dashboard::isOpen);
        assertEquals("601244", Dashboard.getLeaderboardId());
        List<Score> scores = new Leaderboard("601244").getScores();
        assertEquals(before + 1, scores.size());
        assertEquals(130, scores.get(before).score);
        assertEquals("ann", scores.get(before).user.name);
        assertEquals(130, BDTC.statsManager.getHighScore(pack, 1, GameMode.ZEN));

        // OpenFeint keeps its current user in a static field, so logging out keeps this sign-in
        // from carrying into other tests.
        Dashboard.close();
        Host.await(() -> !(Boolean) Host.read("dashboardOpen")
                && Host.menuShows(R.string.MenuName_MainMenu));
        OpenFeint.logoutUser();
    }

    @Test
    public void openFeintMenuItemOpensAndClosesTheDashboard() throws Exception {
        host = Host.start();
        // Main menu item 4 opens the dashboard; the controller's dashboardOpen flag is polled both
        // ways.
        Host.choose(4);
        Host.await(() -> (Boolean) Host.read("dashboardOpen"));
        Dashboard.close();
        Host.await(() -> !(Boolean) Host.read("dashboardOpen")
                && Host.menuShows(R.string.MenuName_MainMenu));
    }

    @Test
    public void completionsAreRecordedAndReadBack() {
        Context context = RuntimeEnvironment.getApplication();
        // The key is set before both save and load, so both see the same value.
        BDTC.deviceKey = new byte[] {7, 7, 7};
        CavePackSource pack = new Bdme2CavePack(context);
        StatsManager stats = new StatsManager();
        BDTC.statsManager = stats;
        // Two increments come before markGameCompleted and one after. Only those before count as
        // caves since a life was lost, so the count read back is 2.
        stats.inc(StatsManager.TOTAL_CAVES_SINCE_LIFE_LOST);
        stats.inc(StatsManager.TOTAL_CAVES_SINCE_LIFE_LOST);
        // Only cave 3 at difficulty 1 is marked, so cave 3 at difficulty 0 and cave 4 read back as
        // not completed.
        stats.markCaveCompleted(pack, 3, 1);
        stats.markGameCompleted(pack, 1);
        stats.markSecretCaveUnlocked(pack);
        stats.inc(StatsManager.TOTAL_CAVES_SINCE_LIFE_LOST);
        // save returns true on success. load builds a new object, so every check below reads what
        // went through storage.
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
