package com.android.vending.billing;

/**
 * Values exchanged with the billing service.
 */
public class Consts {

	/**
	 * State of one order; stored in PurchaseData, so the names must stay.
	 */
	public enum PurchaseState {
		PURCHASED, CANCELED, REFUNDED
	}

	/**
	 * Answer of the billing service to a request.
	 */
	public enum ResponseCode {
		/**
		 * onRequestPurchaseResponse and onRestoreResponse each receive one of these two values.
		 */
		RESULT_OK, RESULT_USER_CANCELED
	}
}
