package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.cavepacks.CavePackSource;
import net.norvalix.bdtc.model.Options;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * G14: buying a cave pack through the menu, the billing stand-in and MarketIAP, and the rules of
 * what counts as owned.
 */
@RunWith(RobolectricTestRunner.class)
public class BuyCavePackTest {
    private GameDriver game;

    @After
    public void tearDown() throws Exception {
        if (game != null) {
            game.finish();
        }
    }

    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BDTC")) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void lockedPackIsBoughtOnlyByACompletedPurchaseAndStaysBought() throws Exception {
        game = new GameDriver();
        Options.getInstance().setShowIntroStory(false);
        game.choose(1);
        assertTrue(game.until(() -> game.showing("cavePackMenu")));

        CavePackSource pack = BDTC.caveSets[1];
        assertFalse(pack.checkPurchase(BDTC.instance));
        game.choose(65);
        assertTrue(game.until(() -> logged(pack.getPackId() + ": dismissed purchase dialog")));
        game.step(25);
        assertFalse(pack.checkPurchase(BDTC.instance));
        assertTrue(game.showing("cavePackMenu"));

        BillingService.completePurchase(pack.getPackId());
        assertTrue(game.until(() -> game.showing("caveSelectMenu")));
        assertTrue(pack.checkPurchase(BDTC.instance));
        assertEquals(pack, game.get("cavePack"));
        game.finish();

        game = new GameDriver();
        assertTrue(BDTC.caveSets[1].checkPurchase(BDTC.instance));
        assertFalse(BDTC.caveSets[2].checkPurchase(BDTC.instance));
    }

    @Test
    public void refundedAndIdlessPacksCountAsOwnedAndRecordsReadBack() throws Exception {
        game = new GameDriver();
        // Bdme2 has no product id.
        assertTrue(BDTC.caveSets[0].checkPurchase(BDTC.instance));
        ResponseHandler.recordPurchase(Consts.PurchaseState.REFUNDED, BDTC.caveSets[3].getPackId(),
                "o1", 1L, null);
        ResponseHandler.recordPurchase(Consts.PurchaseState.CANCELED, BDTC.caveSets[4].getPackId(),
                "o2", 2L, null);
        assertTrue(game.until(() -> BDTC.caveSets[3].checkPurchase(BDTC.instance)));
        game.step(25);
        assertFalse(BDTC.caveSets[4].checkPurchase(BDTC.instance));
        game.finish();
        game = null;

        Context context = RuntimeEnvironment.getApplication();
        PurchaseDatabase db = new PurchaseDatabase(context);
        assertEquals(1, db.getPurchasedProducts().size());
        assertFalse(db.isRestoreExpired());
        assertEquals(2, db.addPurchase("o3", BDTC.caveSets[3].getPackId(),
                Consts.PurchaseState.PURCHASED, 3L, null));
    }
}
