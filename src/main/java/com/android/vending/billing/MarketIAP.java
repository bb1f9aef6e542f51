/*
 * Base activity that runs in-app billing. onCreate builds a handler, an observer, the billing
 * service and the purchase store, registers the observer with ResponseHandler and asks whether
 * billing is supported. Callers use startPurchase to request an item and isPurchased to check
 * ownership. Billing results come back through the observer, which sets billingSupported, starts
 * weekly restores and calls the listener saved by startPurchase. The observer is registered again
 * in onStart and removed in onStop, which also saves the store.
 */
package com.android.vending.billing;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import java.util.Locale;

import net.norvalix.bdtc.R;
import net.norvalix.bdtc.cavepacks.CavePackSource;

public class MarketIAP extends Activity {

	private Handler handler;
	private MarketPurchaseObserver purchaseObserver;
	private BillingService billingService;
	private PurchaseDatabase purchaseDatabase;

	private boolean billingSupported;
	private CavePackSource pendingItem;
	private CavePackPurchaseListener purchaseListener;

	/**
	 * Its callbacks read the activity's fields when they are called, so they rely on onCreate
	 * having set every field before checkBillingSupported starts the first callback.
	 */
	private class MarketPurchaseObserver extends PurchaseObserver {

		public MarketPurchaseObserver(Handler handler) {
			super(MarketIAP.this, handler);
		}

		@Override
		public PurchaseDatabase getPurchaseDatabase() {
			return MarketIAP.this.purchaseDatabase;
		}

		@Override
		public void onBillingSupported(boolean supported) {
			// Remembered so that startPurchase can show the not-supported dialog without
			// contacting the service.
			MarketIAP.this.billingSupported = supported;
			Log.i("BDTC", "billing supported: " + supported);

			// restore earlier transactions once the last restore is too old
			if (supported && purchaseDatabase.isRestoreExpired()) {
				billingService.restoreTransactions();
				Toast.makeText(MarketIAP.this,
						R.string.iap_restoring_transactions, Toast.LENGTH_LONG)
						.show();
			}
		}

		@Override
		public void onPurchaseStateChanged(Consts.PurchaseState purchaseState,
				String productId, String developerPayload) {

			if (developerPayload == null)
				logProductActivity(productId + ": " + purchaseState.toString());
			else
				logProductActivity(productId + ": " + purchaseState + "\n\t"
						+ developerPayload);

			// Any PURCHASED state hands the listener the item stored by the last startPurchase,
			// whatever productId the notification carries; other states are only logged.
			if (purchaseState == Consts.PurchaseState.PURCHASED) {
				if (purchaseListener != null)
					purchaseListener.onItemPurchased(pendingItem);
			}
		}

		@Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {

			if (responseCode == Consts.ResponseCode.RESULT_OK)
				logProductActivity(request.productId + ": sending purchase request");
			else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
				logProductActivity(request.productId + ": dismissed purchase dialog");
			else
				logProductActivity(request.productId + ": request purchase returned " + responseCode);
		}

		@Override
		public void onRestoreResponse(Consts.ResponseCode responseCode) {

			// Only a successful restore resets the weekly timer; after a failed one
			// isRestoreExpired stays true, so the next billing check starts another restore.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				purchaseDatabase.markRestored();
			}
		}
	}

	private Dialog createDialog(int titleId, int messageId) {

		// Placeholders in the help URL are filled from the default locale, e.g. a French-Canada
		// locale turns %lang% into fr and %region% into ca.
		String helpUrl = getString(R.string.iap_help_url);
		if (helpUrl.contains("%lang%") || helpUrl.contains("%region%")) {
			Locale l = Locale.getDefault();
			helpUrl = helpUrl.replace("%lang%", l.getLanguage().toLowerCase())
					.replace("%region%", l.getCountry().toLowerCase());
		}
		final Uri helpUri = Uri.parse(helpUrl);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The Back key cannot dismiss the dialog; OK closes it, and Learn more opens the help page
		// in a viewing activity.
		builder.setTitle(titleId)
				.setIcon(android.R.drawable.stat_sys_warning)
				.setMessage(messageId)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, null)
				.setNegativeButton(R.string.iap_learn_more,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										helpUri);
								startActivity(intent);
							}
						});

		return builder.create();
	}

	private void logProductActivity(String msg) {
		Log.i("BDTC", "logProductActivity: " + msg);
	}

	public final void startPurchase(CavePackSource name,
			CavePackPurchaseListener listener) {

		// Stored before posting so the observer's PURCHASED callback can find the item and the
		// listener; a second call before the first completes replaces both.
		pendingItem = name;
		purchaseListener = listener;
		final String productId = name.getPackId();

		// Posted to the handler created in onCreate, so the check and any dialog run on the thread
		// that created the activity.
		handler.post(new Runnable() {
			@Override
			public void run() {

				// The dialog appears both when billing is unsupported and when the service refuses
				// to send the request.
				if (!billingSupported || !billingService.requestPurchase(productId)) {
					showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
				}
			}
		});
	}

	public final boolean isPurchased(CavePackSource name) {

		String productId = name.getPackId();
		// A pack with no product id counts as owned, so it needs no lookup in the store.
		if (productId == null) {
			return true;
		}

		return purchaseDatabase.getPurchasedProducts().contains(productId);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		handler = new Handler();
		purchaseObserver = new MarketPurchaseObserver(handler);
		billingService = new BillingService();
		billingService.setContext(this);
		purchaseDatabase = new PurchaseDatabase(this);

		ResponseHandler.setObserver(purchaseObserver);

		// Triggers onBillingSupported, which may also start a restore of earlier transactions.
		billingService.checkBillingSupported();
	}

	protected static final int DIALOG_CANNOT_CONNECT_ID = 1;
	protected static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;

	@Override
	protected Dialog onCreateDialog(int id) {

		// Activity.showDialog calls this once per id and then reuses the dialog it built.
		switch (id) {
		case DIALOG_CANNOT_CONNECT_ID:
			return createDialog(R.string.iap_cannot_connect_title,
					R.string.iap_cannot_connect_message);

		case DIALOG_BILLING_NOT_SUPPORTED_ID:
			return createDialog(R.string.iap_billing_not_supported_title,
					R.string.iap_billing_not_supported_message);

		default:
			return null;
		}
	}

	@Override
	protected void onDestroy() {
		// Unbinds so that the connection to the billing service does not outlive the activity.
		billingService.unbind();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		ResponseHandler.setObserver(purchaseObserver);
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Results that arrive while the activity is stopped are dropped; save writes out any
		// purchases recorded while the activity was running.
		ResponseHandler.clearObserver();
		purchaseDatabase.save();
	}
}
