/*
 * Robolectric tests that drive the game through Host to buy a cave pack and check which packs
 * count as owned. The first test dismisses the purchase dialog, completes the purchase, and
 * restarts the host to check that ownership persists. The second records refunded and canceled
 * purchases through ResponseHandler, then reads the stored records back with PurchaseDatabase.
 * Each test starts its own host, and tearDown closes it.
 */
package com.android.vending.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import net.norvalix.bdtc.BDTC;
import net.norvalix.bdtc.Host;
import net.norvalix.bdtc.R;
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
    private Host host;

    /**
     * Closes whatever host a test left open. The second test sets host to null after closing it so
     * that it is not closed twice.
     */
    @After
    public void tearDown() throws Exception {
        if (host != null) {
            host.close();
        }
    }

    /**
     * Scans the captured log entries under tag BDTC for one containing the text. Used with
     * Host.await to wait until the game reports an event.
     */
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
        host = Host.start();
        Options.getInstance().setShowIntroStory(false);
        Host.choose(1);
        Host.showing(R.string.MenuName_CavePack);

        CavePackSource pack = BDTC.caveSets[1];
        assertFalse(pack.checkPurchase(BDTC.instance));
        Host.choose(65);
        // After the dismissal is logged, the extra steps give any late change time to show before
        // the test checks that the pack is still locked and its menu still shown.
        Host.await(() -> logged(pack.getPackId() + ": dismissed purchase dialog"));
        Host.steps(25);
        assertFalse(pack.checkPurchase(BDTC.instance));
        assertTrue(Host.menuShows(R.string.MenuName_CavePack));

        // Only a completed purchase unlocks the pack. It also moves the menu on to cave selection
        // with the bought pack chosen as cavePack.
        BillingService.completePurchase(pack.getPackId());
        Host.showing(R.string.MenuName_CaveSelection);
        assertTrue(pack.checkPurchase(BDTC.instance));
        assertEquals(pack, Host.read("cavePack"));
        host.close();

        // A fresh start reads ownership back from storage. Pack 1 stays owned, and pack 2, never
        // bought, stays locked.
        host = Host.start();
        assertTrue(BDTC.caveSets[1].checkPurchase(BDTC.instance));
        assertFalse(BDTC.caveSets[2].checkPurchase(BDTC.instance));
    }

    @Test
    public void refundedAndIdlessPacksCountAsOwnedAndRecordsReadBack() throws Exception {
        host = Host.start();
        // Bdme2 has no product id.
        assertTrue(BDTC.caveSets[0].checkPurchase(BDTC.instance));
        // A refunded purchase still counts as owned, but a canceled one does not. The steps after
        // the wait give the canceled record time to take effect before it is checked.
        ResponseHandler.recordPurchase(Consts.PurchaseState.REFUNDED, BDTC.caveSets[3].getPackId(),
                "o1", 1L, null);
        ResponseHandler.recordPurchase(Consts.PurchaseState.CANCELED, BDTC.caveSets[4].getPackId(),
                "o2", 2L, null);
        Host.await(() -> BDTC.caveSets[3].checkPurchase(BDTC.instance));
        Host.steps(25);
        assertFalse(BDTC.caveSets[4].checkPurchase(BDTC.instance));
        host.close();
        host = null;

        // With the host closed, a new PurchaseDatabase reads the same records. One product counts
        // as purchased, and adding a new order for the refunded pack returns 2.
        Context context = RuntimeEnvironment.getApplication();
        PurchaseDatabase db = new PurchaseDatabase(context);
        assertEquals(1, db.getPurchasedProducts().size());
        assertFalse(db.isRestoreExpired());
        assertEquals(2, db.addPurchase("o3", BDTC.caveSets[3].getPackId(),
                Consts.PurchaseState.PURCHASED, 3L, null));
    }
}
