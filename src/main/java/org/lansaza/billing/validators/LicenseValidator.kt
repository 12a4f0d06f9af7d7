/*
 * Holds the shared state of a billing provider. Subclasses run purchase and restore and report
 * results through updateState. updateState stores the new state and tells the ValidatorListener
 * before calling the onStateUpdated hook.
 */
package org.lansaza.billing.validators

import android.app.Activity
import org.lansaza.billing.LicenseState
import org.lansaza.billing.Product
import org.lansaza.config.BuildEnv
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag

/**
 * Base class for validators/billing providers
 */
abstract class LicenseValidator(private val listener: ValidatorListener, cachedState: LicenseState) {

    /**
     * Current validator state
     */
    var state: LicenseState = if (cachedState == LicenseState.LICENSED) LicenseState.LICENSED else LicenseState.NOT_CHECKED
        /**
         * Only updateState changes the state. A cached LICENSED is kept, but any other cached
         * state starts as NOT_CHECKED, so a validator never begins NOT_LICENSED.
         */
        private set

    /**
     * A list of SKUs supported by the provider
     */
    open val skus: List<String>
        get() = if (state == LicenseState.LICENSED) listOf(BuildEnv.proSku()) else listOf()

    /**
     * Name of the provider
     */
    abstract val providerName: String

    /**
     * Called at the end of [updateState], after listener status update
     */
    protected open fun onStateUpdated() {
    }

    /**
     * Start a purchase intent for the given [activity]
     */
    abstract fun purchase(activity: Activity)

    /**
     * Start a restore for the given [activity]
     */
    abstract fun restore(activity: Activity)

    /**
     * Called when the license for the provider is changed
     */
    protected fun updateState(newState: LicenseState) {
        // Repeating the current state does nothing, so the listener hears only real changes.
        if (state == newState) return
        KLog.info(logTag(), "provider state changed to: $newState")
        // The state is set before the listener is told, because the listener reads it back through
        // state when merging.
        state = newState
        listener.updateLicenseState(this)
        onStateUpdated()
    }

    open fun getProduct(sku: String): Product? {
        // Returning null lets BillingManager2.findProduct move on to the next validator.
        return null
    }
}
