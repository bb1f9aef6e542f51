/*
 * Static relay between the billing service and the one registered PurchaseObserver: the forward
 * methods pass results on when an observer is set and drop them otherwise. recordPurchase stores
 * each purchase on a new thread, then notifies the observer with the updated count and saves the
 * store. setObserver and clearObserver use the class lock that guards that notification.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Intent;
import android.util.Log;

public class ResponseHandler {

	private static PurchaseObserver observer;

	public static synchronized void clearObserver() {
		observer = null;
	}

	public static void forwardBillingSupported(final boolean supported) {
		if (observer != null) {
			observer.onBillingSupported(supported);
		}
	}

	public static void forwardPendingIntent(final PendingIntent intent,
			final Intent purchaseIntent) {
		if (observer != null) {
			observer.startBuyPageActivity(intent, purchaseIntent);
		}
	}

	public static void forwardRequestPurchase(
			final BillingService.RequestPurchase requestPurchase,
			final Consts.ResponseCode responseCode) {
		if (observer != null) {
			observer.onRequestPurchaseResponse(requestPurchase, responseCode);
		}
	}

	public static void forwardRestoreResponse(final Consts.ResponseCode responseCode) {
		if (observer != null) {
			observer.onRestoreResponse(responseCode);
		}
	}

	public static void recordPurchase(final Consts.PurchaseState purchaseState,
			final String productId, final String orderId,
			final long purchaseTime, final String developerPayload) {

		// A new thread keeps the store update and the file write off the caller's thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					final PurchaseDatabase db = observer.getPurchaseDatabase();
					int count = db.addPurchase(orderId, productId,
							purchaseState, purchaseTime, developerPayload);

					// Held under the class lock so that clearObserver cannot null the observer
					// between the check and the call.
					synchronized (ResponseHandler.class) {
						if (observer != null) {
							observer.postPurchaseStateChange(purchaseState, productId, count,
									purchaseTime, developerPayload);
						}
					}
					// Saved after notifying, so the observer hears of the purchase even if writing
					// fails.
					db.save();

				} catch (Exception e) {
					Log.e("BDTC", "error", e);
				}
			}
		}).start();
	}

	public static synchronized void setObserver(PurchaseObserver observer) {
		ResponseHandler.observer = observer;
	}
}
