/*
 * Keeps the purchase records and the time of the last restore, loading both from the stream opened
 * as purchases2 at construction and writing them back in save. addPurchase adds a record and
 * returns how many purchased or refunded records exist for that product. getPurchasedProducts
 * lists the products with at least one such record, and isRestoreExpired with markRestored drives
 * the weekly restore. Record methods synchronize on the instance because ResponseHandler adds
 * purchases from worker threads.
 */
package com.android.vending.billing;

import android.content.Context;
import android.util.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.norvalix.bdtc.storage.CipherStreams;

public class PurchaseDatabase {

	private Context context;
	private long lastRestoreTime;
	/**
	 * A raw set of PurchaseData, replaced by the loaded set when reading succeeds.
	 */
	private Set purchases = new HashSet();

	@SuppressWarnings("unchecked")
	public PurchaseDatabase(Context context) {

		this.context = context;

		ObjectInputStream ois = null;
		try {
			ois = CipherStreams.openEncryptedInput(this.context, "purchases2");
			// The long is read before the set, in the same order that save writes them; changing
			// either order breaks loading.
			lastRestoreTime = ois.readLong();
			purchases = (HashSet) ois.readObject();

		} catch (FileNotFoundException e) {
			// File does not exist
		} catch (Exception e) {
			Log.e("BDTC", "error", e);
			// A read that fails part-way may already have set the time, so both values are reset
			// and the store starts empty.
			lastRestoreTime = 0;
			purchases.clear();
		} finally {
			if (ois != null)
				try {
					ois.close();
				} catch (IOException e) {
					Log.e("BDTC", "error", e);
				}
		}
	}

	// Counts the records of the given productId that are either purchased
	// or refunded.
	private int countPurchased(String productId) {
		int count = 0;
		for (Iterator it = purchases.iterator(); it.hasNext();) {
			PurchaseData data = (PurchaseData) it.next();
			if (productId.equals(data.getProductId())) {
				Consts.PurchaseState purchaseState = data.getPurchaseState();
				if (Consts.PurchaseState.PURCHASED.equals(purchaseState)
						|| Consts.PurchaseState.REFUNDED.equals(purchaseState)) {
					++count;
				}
			}
		}
		return count;
	}

	private List getProductIds() {
		List products = new ArrayList();
		for (Iterator it = purchases.iterator(); it.hasNext();) {
			PurchaseData data = (PurchaseData) it.next();
			String productId = data.getProductId();
			if (!products.contains(productId)) {
				products.add(productId);
			}
		}

		return products;
	}

	public synchronized int addPurchase(String orderId, String productId,
			Consts.PurchaseState purchaseState, long purchaseTime,
			String developerPayload) {

		purchases.add(new PurchaseData(orderId, productId, purchaseState,
				purchaseTime, developerPayload));

		// The count is taken after adding, e.g. a product with one earlier purchase and one new
		// refund returns 2.
		return countPurchased(productId);
	}

	// A restore is due one week after the last one.
	public boolean isRestoreExpired() {
		// 7*24*3600*1000 is 604,800,000 ms and fits in an int; with lastRestoreTime 0 in a fresh
		// store, the check is true at once.
		if (System.currentTimeMillis() >= lastRestoreTime + (7 * 24 * 3600 * 1000))
			return true;

		return false;
	}

	public void markRestored() {
		this.lastRestoreTime = System.currentTimeMillis();
		// Saved at once rather than waiting for the next save call.
		save();
	}

	public synchronized List getPurchasedProducts() {
		List products = new ArrayList();
		List productIds = getProductIds();
		for (Iterator iter = productIds.iterator(); iter.hasNext();) {
			String pid = (String) iter.next();
			if (!products.contains(pid)) {
				// Products whose records are all in states other than PURCHASED or REFUNDED are
				// left out.
				if (countPurchased(pid) > 0) {
					products.add(pid);
				}
			}
		}
		return products;
	}

	public synchronized void save() {
		ObjectOutputStream oos = null;

		try {
			oos = CipherStreams.openEncryptedOutput(context, "purchases2");
			oos.writeLong(lastRestoreTime);
			oos.writeObject(purchases);
			oos.flush();
		} catch (Exception e) {
			// Write failures are only logged, and the caller is not told.
			Log.e("BDTC", "error", e);
		} finally {
			if (oos != null)
				try {
					oos.close();
				} catch (IOException e) {
					Log.e("BDTC", "error", e);
				}
		}
	}
}
