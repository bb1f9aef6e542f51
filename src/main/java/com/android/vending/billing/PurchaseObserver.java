/*
 * Abstract receiver of billing results: a subclass supplies the purchase database and the
 * callbacks, while this class keeps the activity and handler it was built with.
 * startBuyPageActivity launches the buy page from the activity. postPurchaseStateChange hands a
 * state change to the handler, so onPurchaseStateChanged runs later on that handler's looper
 * thread.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;
import android.util.Log;

/**
 * Receives the billing answers that ResponseHandler forwards. A purchase state change is posted to
 * the handler, so onPurchaseStateChanged runs on the handler's thread.
 */
public abstract class PurchaseObserver {

	private final Activity activity;
	private final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract PurchaseDatabase getPurchaseDatabase();

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChanged(Consts.PurchaseState purchaseState,
			String productId, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreResponse(Consts.ResponseCode responseCode);

	/**
	 * The intent is passed as fill-in data for the pending intent, with no flags masked or
	 * changed; a failed send is only logged, so the caller gets no sign of it.
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		try {
			activity.startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			Log.e("BDTC", "error", e);
		}
	}

	void postPurchaseStateChange(final Consts.PurchaseState purchaseState,
			final String productId, final int quantity, final long purchaseTime,
			final String developerPayload) {
		// post returns at once, so the callback always runs after the caller has returned, even
		// when the caller is already on the handler's thread.
		handler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChanged(purchaseState, productId, developerPayload);
			}
		});
	}
}
