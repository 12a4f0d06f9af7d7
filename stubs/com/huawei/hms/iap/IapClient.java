package com.huawei.hms.iap;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;

/**
 * Stand-in for the Huawei In-App Purchases client (not served); see Iap.
 */
public interface IapClient {
    Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq request);

    Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq request);
}
