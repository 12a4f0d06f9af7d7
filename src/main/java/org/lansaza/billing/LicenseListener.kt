/*
 * Declares the callbacks through which the billing manager reports SKU changes, license state
 * changes and validator errors.
 */
package org.lansaza.billing

import android.app.PendingIntent
import org.lansaza.billing.validators.LicenseValidatorError

interface LicenseListener {
    fun onSkuChanged()
    fun onStateChanged(state: LicenseState, isPurchase: Boolean)
    fun onError(error: LicenseValidatorError, message: String, pendingIntent: PendingIntent?)
}
