/*
 * Callbacks a validator makes: a changed licence state, with no validator by default, an error
 * with an optional pending intent to act on, and changed products.
 */
package org.lansaza.billing.validators

import android.app.PendingIntent

/**
 * Told by the validators when their state, products or errors change.
 */
interface ValidatorListener {

    fun updateLicenseState(validator: LicenseValidator? = null)

    fun onValidatorError(error: LicenseValidatorError, message: String, pendingIntent: PendingIntent?)

    fun onSkuChanged()
}
