/*
 * Builds the primary validator from the listener, the state the factory last stored under that
 * validator's provider name and the pro product id; the secondary is always null, so only one
 * validator runs.
 */
package org.lansaza.billing

import org.lansaza.billing.validators.HuaweiLicenseValidator
import org.lansaza.billing.validators.LicenseValidator
import org.lansaza.billing.validators.ValidatorFactory
import org.lansaza.billing.validators.ValidatorListener
import org.lansaza.config.BuildEnv

/**
 * Creates the licence validators of this build: the store's in-app purchase of the pro product
 * is the primary one, and there is no secondary one.
 */
class ValidatorBuilder {

    fun createPrimary(listener: ValidatorListener, factory: ValidatorFactory): LicenseValidator? =
        HuaweiLicenseValidator(
            listener,
            factory.getLicenseState(HuaweiLicenseValidator.PROVIDER_NAME),
            BuildEnv.proSku()
        )

    fun createSecondary(listener: ValidatorListener, factory: ValidatorFactory): LicenseValidator? = null
}
