/*
 * Callback that receives the cave pack whose purchase has completed.
 */
package com.android.vending.billing;

import net.norvalix.bdtc.cavepacks.CavePackSource;

public interface CavePackPurchaseListener {

	public abstract void onItemPurchased(CavePackSource item);
}
