/*
 * Immutable record of one purchase notification: the order, product, state, time and payload,
 * serialized as part of the purchase store's set.
 */
package com.android.vending.billing;

import java.io.Serializable;

/**
 * No equals or hashCode is defined, so the store's HashSet keeps two records with equal values as
 * separate entries, and both add to the product's count.
 */
public class PurchaseData implements Serializable {

    /**
     * Fixed so that sets saved earlier still deserialize after the class is recompiled.
     */
    private static final long serialVersionUID = -2540644321998967137L;

    private String orderId, productId;
    private long purchaseTime;
    private Consts.PurchaseState purchaseState;
    private String developerPayload;

    public PurchaseData(String orderId, String productId,
            Consts.PurchaseState purchaseState, long purchaseTime,
            String developerPayload) {
        this.orderId = orderId;
        this.productId = productId;
        this.purchaseState = purchaseState;
        this.purchaseTime = purchaseTime;
        this.developerPayload = developerPayload;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getProductId() {
        return productId;
    }

    public Consts.PurchaseState getPurchaseState() {
        return purchaseState;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "PurchaseData(orderId=" + orderId + ", productId=" + productId
                + ", purchaseState=" + purchaseState + ", purchaseTime="
                + purchaseTime + ", developerPayload=" + developerPayload + ")";
    }
}
