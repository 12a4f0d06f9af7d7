/*
 * Licenses through Huawei in-app purchases for one product id. A restore queries owned purchases
 * and reports LICENSED or NOT_LICENSED through updateState, which reaches the billing manager. A
 * purchase only requests a purchase intent and opens its payment screen for the calling activity.
 * Failures are logged, and purchase failures are also shown as a toast.
 */
package org.lansaza.billing.validators

import android.app.Activity
import android.content.IntentSender
import android.widget.Toast
import com.huawei.hms.iap.Iap
import com.huawei.hms.iap.IapApiException
import com.huawei.hms.iap.entity.InAppPurchaseData
import com.huawei.hms.iap.entity.OwnedPurchasesReq
import com.huawei.hms.iap.entity.PurchaseIntentReq
import org.lansaza.billing.LicenseState
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag

/**
 * Huawei inapp payments validator
 */
class HuaweiLicenseValidator(
    listener: ValidatorListener,
    cachedState: LicenseState,
    private val productId: String,
) : LicenseValidator(listener, cachedState) {

    /**
     * The billing manager uses this name as the key for the provider's persisted state.
     */
    override val providerName = PROVIDER_NAME

    override fun purchase(activity: Activity) {
        // This only starts the payment flow and leaves the license state unchanged. A completed
        // purchase shows up once a restore queries owned purchases.
        createPurchaseIntent2(activity, productId, 1)
    }

    override fun restore(activity: Activity) {
        queryOwnedPurchases(activity)
    }

    private fun queryOwnedPurchases(activity: Activity) {
        // Create a request to obtain purchased products.
        val ownedPurchasesReq = OwnedPurchasesReq().apply {
            priceType = 1
        }
        // Obtain an Iap client instance.
        val mClient = Iap.getIapClient(activity)
        // Call the obtainOwnedPurchases API to obtain the data of purchased products.
        val task = mClient.obtainOwnedPurchases(ownedPurchasesReq)
        // Process returned data through callbacks.
        task.addOnSuccessListener { result ->
            // Obtain the execution result.
            if (result != null && result.inAppPurchaseDataList != null) {
                var newState = LicenseState.NOT_LICENSED
                // Every entry is scanned, and any purchased entry matching productId sets
                // LICENSED. Other products and entries that fail to parse leave the result as it
                // is, so one broken entry plus one match still gives LICENSED.
                for (index in result.inAppPurchaseDataList.indices) {
                    val inAppPurchaseDataStr = result.inAppPurchaseDataList[index] as String
                    try {
                        val inAppPurchaseData = InAppPurchaseData(inAppPurchaseDataStr)
                        // Purchase state 0 means purchased
                        if (inAppPurchaseData.purchaseState == 0
                            && inAppPurchaseData.productId == productId) {
                            newState = LicenseState.LICENSED
                        }
                    } catch (e: Exception) {
                        KLog.warn(logTag(), "Unable to check license", e)
                    }
                }
                updateState(newState)
            } else {
                // A null result or a null purchase list counts as no purchases.
                updateState(LicenseState.NOT_LICENSED)
            }
        }.addOnFailureListener { e ->
            // Processing logic for the exception scenario where the request fails to be executed.
            if (e is IapApiException) {
                KLog.warn(logTag(), "Unable to check license", e)
            }
        }
    }

    /**
     * Construct PurchaseIntentReq.
     * @param type PriceType
     * @param productId ID of the in-app product to be paid
     */
    private fun buildPurchaseIntentReq(type: Int, productId: String): PurchaseIntentReq {
        return PurchaseIntentReq().apply {
            this.productId = productId
            priceType = type
            developerPayload = "test"
        }
    }

    companion object {

        const val PROVIDER_NAME = "huaweiinapp"
        const val REQUEST_CODE = 1753

        fun noop() {
        }
    }

    private fun createPurchaseIntent2(activity: Activity, productId: String, type: Int) {
        KLog.info(logTag(), "call createPurchaseIntent")
        // Obtain an Iap client instance.
        val mClient = Iap.getIapClient(activity)
        val task = mClient.createPurchaseIntent(buildPurchaseIntentReq(type, productId))
        // Define a listening event for the Task object.
        task.addOnSuccessListener { result ->
            KLog.info(logTag(), "createPurchaseIntent, onSuccess")

            val status = result?.status

            // A missing result or status ends the callback after a log, with nothing launched.
            if (status == null) {
                KLog.error(logTag(), "result or status null null")
                return@addOnSuccessListener
            }
            if (status.hasResolution()) {
                try {
                    // This opens the payment screen. Its outcome goes to the activity's
                    // onActivityResult with REQUEST_CODE, not to this validator.
                    status.startResolutionForResult(activity, REQUEST_CODE)
                } catch (exp: IntentSender.SendIntentException) {
                    KLog.error(logTag(), exp.message)
                }
            } else {
                KLog.error(logTag(), "intent is null")
            }
        }.addOnFailureListener { e ->
            KLog.error(logTag(), e.message)
            // The failure message is shown to the user as well as logged. A status code is only
            // read from IapApiException.
            Toast.makeText(activity, e.message, Toast.LENGTH_SHORT).show()
            if (e is IapApiException) {
                val statusCode = e.statusCode
                KLog.error(logTag(), "createPurchaseIntent, returnCode: $statusCode")
            }
        }
    }
}
