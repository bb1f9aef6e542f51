package net.norvalix.bdtc.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.vending.billing.GameDriver;

import java.lang.reflect.Field;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.model.Options;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * G15: the weekly GET of the usage figures to the stats server stand-in, and the client id.
 */
@RunWith(RobolectricTestRunner.class)
public class UsageStatisticsTest {
    private StatsServer server;
    private GameDriver game;

    @Before
    public void setUp() throws Exception {
        server = new StatsServer(0);
        System.setProperty("bdtc.stats.url", server.getAddress());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("bdtc.stats.url");
        server.stop();
        if (game != null) {
            game.finish();
        }
    }

    private static Object field(AnonymousUsageStatistics stats, String name, Object value)
            throws Exception {
        Field f = AnonymousUsageStatistics.class.getDeclaredField(name);
        f.setAccessible(true);
        if (value != null) {
            f.set(stats, value);
        }
        return f.get(stats);
    }

    private static void weekPassed(AnonymousUsageStatistics stats) throws Exception {
        field(stats, "lastSubmitTime", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
    }

    private static boolean clientIdIs(AnonymousUsageStatistics stats, String id) {
        try {
            return id.equals(field(stats, "clientId", null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aMenuSelectionSendsTheFiguresOnceAWeekWhenOptedIn() throws Exception {
        game = new GameDriver();
        AnonymousUsageStatistics stats = BDTC.usageStats;
        Options.getInstance().setSendAnonymousUsageStatistics(true);
        weekPassed(stats);
        game.choose(3);
        assertTrue(game.until(() -> clientIdIs(stats, "client1")));
        String first = server.getQueries().get(0);
        assertTrue(first, first.startsWith("gameId=BDME2&manufacturer="));
        assertTrue(first, first.contains("&numLaunched=1&"));
        assertTrue(first, first.contains("&settingSound=" + Options.getInstance().isSfxEnabled()));

        assertTrue(game.until(() -> game.showing("settingsMenu")));
        game.choose(4096);
        assertTrue(game.until(() -> game.showing("mainMenu")));
        weekPassed(stats);
        game.choose(3);
        assertTrue(game.until(() -> server.getQueries().size() == 2));
        assertTrue(server.getQueries().get(1).startsWith("gameId=BDME2&clientId=client1&"));

        Options.getInstance().setSendAnonymousUsageStatistics(false);
        weekPassed(stats);
        assertTrue(game.until(() -> game.showing("settingsMenu")));
        game.choose(4096);
        assertTrue(game.until(() -> game.showing("mainMenu")));
        Thread.sleep(300);
        assertEquals(2, server.getQueries().size());
    }

    @Test
    public void onlyA200AnswerReplacesTheIdAndTheWeekIsWaited() throws Exception {
        Options.getInstance().setSendAnonymousUsageStatistics(true);
        AnonymousUsageStatistics stats = new AnonymousUsageStatistics();
        Object created = field(stats, "lastSubmitTime", null);
        stats.submit();
        assertEquals(created, field(stats, "lastSubmitTime", null));
        stats.run();
        assertTrue(clientIdIs(stats, "client1"));
        System.setProperty("bdtc.stats.url", server.getAddress().replace("gamestats", "other"));
        stats.run();
        assertTrue(clientIdIs(stats, "client1"));
        System.setProperty("bdtc.stats.url", server.getAddress());
        stats.run();
        assertEquals(2, server.getQueries().size());
        assertTrue(server.getQueries().get(1).contains("&clientId=client1&"));
        assertFalse(server.getQueries().get(0).contains("clientId"));
    }
}
