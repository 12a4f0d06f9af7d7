package com.huawei.hms.iap.entity;

/**
 * Stand-in for Huawei In-App Purchases' owned-purchases request (not served).
 */
public class OwnedPurchasesReq {
    private int priceType;

    public int getPriceType() {
        return priceType;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }
}
