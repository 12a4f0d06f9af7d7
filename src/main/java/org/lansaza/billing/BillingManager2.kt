/*
 * Coordinates licensing across a primary and a secondary billing validator, both built once in the
 * constructor. Validators report changes through updateLicenseState. That method merges their
 * states, stores each provider's state and the pro flag in LicenseConfig, and notifies registered
 * LicenseListener objects on the main looper. Callers register listeners, then start purchases and
 * restores through the chosen validator. SKU changes and validator errors go to the same
 * listeners.
 */
package org.lansaza.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.lansaza.billing.validators.LicenseValidator
import org.lansaza.billing.validators.LicenseValidatorError
import org.lansaza.billing.validators.ValidatorFactory
import org.lansaza.billing.validators.ValidatorListener
import org.lansaza.config.BuildEnv
import org.lansaza.config.LicenseConfig
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.showToast
import org.lansaza.lib.utils.LazyWithArg

class BillingManager2 private constructor(context: Context) : ValidatorListener, ValidatorFactory {

    private val appContext = context.applicationContext
    private var licenseState: LicenseState = LicenseState.NOT_CHECKED
    private val listeners: MutableList<LicenseListener> = mutableListOf()
    private var skus: List<String>? = null
    private val primaryValidator: LicenseValidator?
    private val secondaryValidator: LicenseValidator?

    private val isPrimaryEnabled: Boolean
        get() = BuildEnv.isPrimaryBillingEnabled()

    private val isTestMode: Boolean
        get() = BuildEnv.isTestBuild()

    /**
     * Both validators are assigned before the first updateLicenseState call, because that call
     * reads them. The call passes no validator, so nothing is persisted yet. This manager is
     * passed to the builder both as ValidatorListener and as ValidatorFactory.
     */
    init {
        val builder = ValidatorBuilder()
        primaryValidator = builder.createPrimary(this, this)
        secondaryValidator = builder.createSecondary(this, this)
        updateLicenseState()
    }

    /**
     * The companion is built from a reference to the private constructor, so instances come only
     * through LazyWithArg with a Context.
     */
    companion object : LazyWithArg<BillingManager2, Context>(::BillingManager2)

    override fun onValidatorError(error: LicenseValidatorError, message: String, pendingIntent: PendingIntent?) {
        /**
         * Listeners are called from a post to the main looper, not on the caller's thread.
         */
        Handler(Looper.getMainLooper()).post {
            listeners.forEach {
                it.onError(error, message, pendingIntent)
            }
        }
    }

    override fun onSkuChanged() {
        val newSkus = collectSkus()
        // The first call always notifies, even for an empty list, since skus starts null. Later
        // calls stop when the new list is equal in content and order: [a] to [a] is skipped, but
        // [a] to [] notifies.
        if (skus != null && skus == newSkus) return // No change
        skus = newSkus
        KLog.info(logTag(), "Sku changed: ${newSkus.joinToString(",")}")
        listeners.forEach {
            it.onSkuChanged()
        }
    }

    override fun getLicenseState(id: String): LicenseState {
        return try {
            // A missing or non-numeric stored value gives NOT_CHECKED through the elvis. An
            // out-of-range number such as "99" throws on the array index and is caught into
            // NOT_CHECKED as well.
            LicenseConfig[appContext].getProviderState(id)?.toIntOrNull()?.let {
                LicenseState.values()[it]
            } ?: LicenseState.NOT_CHECKED
        } catch (e: Exception) {
            LicenseState.NOT_CHECKED
        }
    }

    override fun updateLicenseState(validator: LicenseValidator?) {
        val cfg = LicenseConfig[appContext]
        val newState = listOfNotNull(primaryValidator, secondaryValidator)
            .map { it.state }
            .let {
                // LICENSED wins over NOT_CHECKED, which wins over NOT_LICENSED. For example,
                // primary NOT_LICENSED with secondary NOT_CHECKED gives NOT_CHECKED. With both
                // validators null, the empty list gives NOT_LICENSED.
                when {
                    it.contains(LicenseState.LICENSED) -> LicenseState.LICENSED
                    it.contains(LicenseState.NOT_CHECKED) -> LicenseState.NOT_CHECKED
                    else -> LicenseState.NOT_LICENSED
                }
            }

        if (newState != licenseState) {
            KLog.info(logTag(), "License state changed $licenseState => $newState")
        }

        // Persist the validator's own state
        validator?.let {
            // The state is stored under the provider name as an ordinal string, the format
            // getLicenseState parses back.
            cfg.setProviderState(it.providerName, it.state.ordinal.toString())
        }

        // This is true only when the merged state is valid and its licensed flag differs from the
        // config's. For example, config unlicensed with merged LICENSED sets isPro to true.
        val purchaseFinalized = newState.isValid && cfg.isLicensed != newState.isLicensed

        if (purchaseFinalized) {
            KLog.info(logTag(), "Switching user to ${if (newState.isLicensed) "PRO" else "FREE"}")
            cfg.isPro = newState.isLicensed
        }

        val oldState = licenseState
        licenseState = newState
        Handler(Looper.getMainLooper()).post {
            listeners.forEach {
                // isPurchase is true only when this update switched the user to licensed.
                it.onStateChanged(licenseState, purchaseFinalized && newState.isLicensed)
            }
        }

        // The toast shows only for a move from NOT_LICENSED that also changed the config, not when
        // leaving NOT_CHECKED at start-up.
        if (licenseState.isLicensed && purchaseFinalized && oldState == LicenseState.NOT_LICENSED) {
            val msg = "🚀\uD83D\uDC7E  ${appContext.getString(R.string.dialog_gopro_bought)}  🚀\uD83D\uDC7E"
            appContext.showToast(msg)
        }
    }

    fun addListener(listener: LicenseListener): BillingManager2 {
        // Duplicates are ignored. A new listener gets the current state at once on the calling
        // thread, with isPurchase false.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            listener.onStateChanged(licenseState, false)
        }
        return this
    }

    fun collectSkus(): List<String> {
        // Primary SKUs come first, then secondary ones. Duplicates are kept.
        return mutableListOf<String>().apply {
            primaryValidator?.let { addAll(it.skus) }
            secondaryValidator?.let { addAll(it.skus) }
        }.toList()
    }

    fun findProduct(sku: String): Product? {
        // The secondary validator is asked only when the primary is null or returns null.
        return primaryValidator?.getProduct(sku)
            ?: secondaryValidator?.getProduct(sku)
    }

    fun removeListener(listener: LicenseListener): BillingManager2 {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
        return this
    }

    fun restorePrimary(activity: Activity): BillingManager2 {
        primaryValidator?.restore(activity)
        return this
    }

    fun restoreSecondary(activity: Activity): BillingManager2 {
        secondaryValidator?.restore(activity)
        return this
    }

    fun purchase(activity: Activity, primary: Boolean) {
        // The secondary validator handles the purchase whenever primary is false or primary
        // billing is disabled, so a primary request can fall back to it.
        if (primary && isPrimaryEnabled) {
            primaryValidator?.purchase(activity)
        } else {
            secondaryValidator?.purchase(activity)
        }
    }
}
