/*
 * Gives each validator the stored licence state for the provider id it passes in.
 */
package org.lansaza.billing.validators

import org.lansaza.billing.LicenseState

/**
 * Hands the validators the state last stored for their provider.
 */
interface ValidatorFactory {

    fun getLicenseState(id: String): LicenseState
}
