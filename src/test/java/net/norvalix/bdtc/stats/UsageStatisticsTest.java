/*
 * Checks the weekly submission of usage figures to a local StatsServer, whose address reaches the
 * code through the bdtc.stats.url system property. Instead of waiting, the tests age
 * lastSubmitTime by eight days through reflection. They watch the clientId field, which the
 * server's answer sets. The first test sends through menu selections of a started Host; the second
 * calls submit and run directly on a new AnonymousUsageStatistics.
 */
package net.norvalix.bdtc.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;



import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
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
    private Host host;

    @Before
    public void setUp() throws Exception {
        server = new StatsServer(0);
        // The property is set before each test and cleared in tearDown, so it never outlives its
        // server.
        System.setProperty("bdtc.stats.url", server.getAddress());
    }

    @After
    public void tearDown() throws Exception {
        System.clearProperty("bdtc.stats.url");
        server.stop();
        if (host != null) {
            host.close();
        }
    }

    private static void weekPassed(AnonymousUsageStatistics stats) {
        // 8 * 24 * 3600 * 1000 = 691,200,000 ms back, more than one week.
        Host.set(stats, "lastSubmitTime", System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
    }

    private static boolean clientIdIs(AnonymousUsageStatistics stats, String id) {
        return id.equals(Host.get(stats, "clientId"));
    }

    @Test
    public void aMenuSelectionSendsTheFiguresOnceAWeekWhenOptedIn() throws Exception {
        host = Host.start();
        AnonymousUsageStatistics stats = BDTC.usageStats;
        Options.getInstance().setSendAnonymousUsageStatistics(true);
        weekPassed(stats);
        // The selection leads to a submission. The first query has no client id, but it carries
        // numLaunched=1 and the sound setting, and the answer assigns client1.
        Host.choose(3);
        Host.await(() -> clientIdIs(stats, "client1"));
        String first = server.getQueries().get(0);
        assertTrue(first, first.startsWith("gameId=BDME2&manufacturer="));
        assertTrue(first, first.contains("&numLaunched=1&"));
        assertTrue(first, first.contains("&settingSound=" + Options.getInstance().isSfxEnabled()));

        // After Settings is left and another week is aged, a new selection sends a second query
        // that starts with the id the first answer gave.
        Host.showing(R.string.MenuName_Settings);
        Host.choose(4096);
        Host.showing(R.string.MenuName_MainMenu);
        weekPassed(stats);
        Host.choose(3);
        Host.await(() -> server.getQueries().size() == 2);
        assertTrue(server.getQueries().get(1).startsWith("gameId=BDME2&clientId=client1&"));

        // Opted out with a week passed, nothing more is sent: the 300 ms sleep leaves time for a
        // send, yet the count stays 2.
        Options.getInstance().setSendAnonymousUsageStatistics(false);
        weekPassed(stats);
        Host.showing(R.string.MenuName_Settings);
        Host.choose(4096);
        Host.showing(R.string.MenuName_MainMenu);
        Thread.sleep(300);
        assertEquals(2, server.getQueries().size());
    }

    @Test
    public void onlyA200AnswerReplacesTheIdAndTheWeekIsWaited() throws Exception {
        // submit alone leaves lastSubmitTime as it was at creation; run is what sends.
        Options.getInstance().setSendAnonymousUsageStatistics(true);
        AnonymousUsageStatistics stats = new AnonymousUsageStatistics();
        Object created = Host.get(stats, "lastSubmitTime");
        stats.submit();
        assertEquals(created, Host.get(stats, "lastSubmitTime"));
        stats.run();
        assertTrue(clientIdIs(stats, "client1"));
        // Pointing the URL at another path gives no 200 answer, and the id stays client1.
        System.setProperty("bdtc.stats.url", server.getAddress().replace("gamestats", "other"));
        stats.run();
        assertTrue(clientIdIs(stats, "client1"));
        System.setProperty("bdtc.stats.url", server.getAddress());
        // Only two queries reached the server: the first without a client id, the later one with
        // client1.
        stats.run();
        assertEquals(2, server.getQueries().size());
        assertTrue(server.getQueries().get(1).contains("&clientId=client1&"));
        assertFalse(server.getQueries().get(0).contains("clientId"));
    }
}
