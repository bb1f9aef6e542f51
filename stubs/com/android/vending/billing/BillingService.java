/*
 * Stand-in for the Market billing service (the store's in-app billing service, which is gone).
 * It answers as the service would, through ResponseHandler on the main thread: billing is
 * supported while a context is set; a purchase request ends unpaid (the buyer dismisses the buy
 * page), so nothing is bought; a restore has no orders of its own to send back. A purchase is
 * completed only by a test's own call to completePurchase, which sends the purchase notice through
 * ResponseHandler.recordPurchase as the service does for a paid order.
 */
package com.android.vending.billing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BillingService {

	public static class RequestPurchase {
		public final String productId;

		RequestPurchase(String productId) {
			this.productId = productId;
		}
	}

	private static int orderCount;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public void checkBillingSupported() {
		final boolean supported = context != null;
		handler.post(new Runnable() {
			@Override
			public void run() {
				ResponseHandler.forwardBillingSupported(supported);
			}
		});
	}

	/**
	 * Returns false when the service is not bound; otherwise the answer follows: dismissed, unpaid.
	 */
	public boolean requestPurchase(String productId) {
		if (context == null) {
			return false;
		}
		final RequestPurchase request = new RequestPurchase(productId);
		handler.post(new Runnable() {
			@Override
			public void run() {
				ResponseHandler.forwardRequestPurchase(request,
						Consts.ResponseCode.RESULT_USER_CANCELED);
			}
		});
		return true;
	}

	public void restoreTransactions() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				ResponseHandler.forwardRestoreResponse(Consts.ResponseCode.RESULT_OK);
			}
		});
	}

	public void unbind() {
		context = null;
	}

	/**
	 * The buyer pays for productId: a test's own call, the only way an order is completed.
	 */
	public static void completePurchase(String productId) {
		String orderId;
		synchronized (BillingService.class) {
			orderId = "order" + (++orderCount);
		}
		ResponseHandler.recordPurchase(Consts.PurchaseState.PURCHASED, productId, orderId,
				System.currentTimeMillis(), null);
	}
}
