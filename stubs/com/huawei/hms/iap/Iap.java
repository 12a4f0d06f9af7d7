package com.huawei.hms.iap;

import android.app.Activity;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

import java.util.Collections;

/**
 * Stand-in for Huawei In-App Purchases (not served): the store answers unpaid. Nothing is owned,
 * and a purchase can't start, as no store is reachable.
 */
public class Iap {

    /**
     * Status of a purchase that can't start because no store is reachable.
     */
    public static final int STORE_UNAVAILABLE = -1;

    public static IapClient getIapClient(Activity activity) {
        return new IapClient() {
            @Override
            public Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq request) {
                // Reports nothing owned for any request, whereas Huawei's store returns the
                // account's purchases.
                return Task.forResult(new OwnedPurchasesResult(Collections.emptyList()));
            }

            @Override
            public Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq request) {
                return Task.forException(new IapApiException(STORE_UNAVAILABLE, "No store is reachable"));
            }
        };
    }
}
