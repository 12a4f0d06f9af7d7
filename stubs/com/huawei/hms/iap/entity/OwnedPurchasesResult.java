package com.huawei.hms.iap.entity;

import java.util.List;

/**
 * Stand-in for Huawei In-App Purchases' owned-purchases answer (not served): the purchase data
 * of each owned product, as JSON text.
 */
public class OwnedPurchasesResult {
    private final List<String> inAppPurchaseDataList;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }
}
