/*
 * Merges two optional license validators into one license state and reports changes to listeners
 * on the main thread. It is created through the LazyWithArg companion from a Context, and its init
 * builds both validators with ValidatorFactory and computes a first state. The validators call
 * back into updateLicenseState and onValidationError. updateLicenseState recomputes the merged
 * state, saves the reporting validator's state in BillingConfig, switches debug billing when a
 * valid state disagrees with the stored requirement, notifies listeners, and shows a toast on a
 * move from not licensed to licensed.
 */
package org.lansaza.billing

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.lansaza.billing.validators.LicenseChecker
import org.lansaza.billing.validators.LicenseValidator
import org.lansaza.billing.validators.LicenseValidatorError
import org.lansaza.billing.validators.LicenseValidatorListener
import org.lansaza.config.BillingConfig
import org.lansaza.config.BuildEnv
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.showToast
import org.lansaza.lib.extensions.tag
import org.lansaza.lib.utils.LazyWithArg

class LicenseClient private constructor(context: Context) : LicenseChecker, LicenseValidatorListener {

    /**
     * Keeps the application context instead of the context passed in, so an Activity passed in is
     * not retained.
     */
    private val appContext = context.applicationContext

    private var state = LicenseState.NOT_CHECKED
    private var listeners = ArrayList<LicenseListener>()

    private val primaryValidator: LicenseValidator?
    private val secondaryValidator: LicenseValidator?

    init {
        val factory = ValidatorFactory()
        primaryValidator = factory.createPrimary(this, this)
        secondaryValidator = factory.createSecondary(this, this)
        // Called without a validator, so nothing is saved; only the merged state and billing
        // switch apply.
        updateLicenseState()
    }

    /**
     * A LICENSED result from either validator wins, then any NOT_CHECKED; primary NOT_LICENSED
     * with secondary NOT_CHECKED gives NOT_CHECKED, and no validators at all gives NOT_LICENSED.
     */
    private fun computeState(): LicenseState {
        val states = listOfNotNull(primaryValidator, secondaryValidator).map {
            it.state()
        }
        return when {
            states.contains(LicenseState.LICENSED) -> LicenseState.LICENSED
            states.contains(LicenseState.NOT_CHECKED) -> LicenseState.NOT_CHECKED
            else -> LicenseState.NOT_LICENSED
        }
    }

    private val isProBuild
        get() = BuildEnv.isProBuild()

    private val isDebugBuild
        get() = BuildEnv.isDebugBuild()

    override fun onValidationError(error: LicenseValidatorError, message: String, intent: PendingIntent?) {
        // Posted to the main looper, so listeners run on the main thread whatever thread the
        // validator reports from.
        Handler(Looper.getMainLooper()).post {
            listeners.forEach {
                it.onError(error, message, intent)
            }
        }
    }

    /**
     * A missing setting, a non-numeric value or an ordinal outside the enum throws or yields null,
     * and each case falls back to NOT_CHECKED.
     */
    override fun getLicenseState(id: String): LicenseState {
        return try {
            val config = BillingConfig.get(appContext)
            // The stored setting is the ordinal of a LicenseState
            config.getProviderSetting(id)
                ?.toIntOrNull()
                ?.let {
                    LicenseState.values()[it]
                }
        } catch (e: Exception) {
            null
        } ?: LicenseState.NOT_CHECKED
    }

    override fun updateLicenseState(validator: LicenseValidator?) {
        val config = BillingConfig.get(appContext)
        val newState = computeState()
        if (newState != state) {
            KLog.i(tag, "License state changed $state => $newState")
        } else KLog.v(tag, "State update $state => $newState")
        validator?.let {
            // Saved as the enum ordinal, so reordering LicenseState would change what stored
            // values mean.
            BillingConfig.get(appContext).setProviderState(it.id(), it.state()
                .ordinal
                .toString())
        }

        val validState = newState.isValid
        // Only valid states switch billing; for a licensed valid state while
        // isBillingCheckRequired returns false, the two differ and setDebugBillingEnabled(true) is
        // called.
        val billingSwitched = validState && config.isBillingCheckRequired() != newState.isLicensed
        if (billingSwitched) {
            KLog.i(tag, "Switching user to ${if (newState.isLicensed) "PRO" else "FREE"}")
            config.setDebugBillingEnabled(newState.isLicensed)
        }
        val previousState = state
        state = newState

        val shouldShowMessage = billingSwitched && newState.isLicensed
        // The posted block reads the state field when it runs, not newState, so a later update
        // made before it runs delivers that later value.
        Handler(Looper.getMainLooper()).post {
            listeners.forEach { listener ->
                listener.onStateChanged(state, shouldShowMessage)
            }
        }
        // Only a move from NOT_LICENSED shows the toast; going from NOT_CHECKED to licensed sets
        // the listener flag but shows no toast.
        if (shouldShowMessage && previousState == LicenseState.NOT_LICENSED) {
            val iconSmile = "\uD83D\uDE80\uD83D\uDC7E"
            val boughtMessage = "$iconSmile  ${appContext.getString(
                R.string.dialog_gopro_bought
            )}  $iconSmile"
            appContext.showToast(boughtMessage)
        }
    }

    /**
     * Duplicate listeners are ignored, and a new listener gets the current state at once on the
     * caller's thread, with the message flag false.
     */
    fun addListener(listener: LicenseListener) = apply {
        if (!listeners.contains(listener)) {
            listeners.add(listener)
            listener.onStateChanged(state, false)
        }
    }

    /**
     * The secondary validator is used only when the primary one is absent or its resolve returns
     * null.
     */
    fun getActiveValidator() = primaryValidator?.resolve() ?: secondaryValidator?.resolve()

    fun removeListener(listener: LicenseListener) = apply {
        if (listeners.contains(listener)) {
            listeners.remove(listener)
        }
    }

    fun attachPrimary(activity: Activity) = apply {
        primaryValidator?.attach(activity)
    }

    fun attachSecondary(activity: Activity) = apply {
        secondaryValidator?.attach(activity)
    }

    /**
     * Only a forced check in a pro build uses the primary validator; a forced check in any other
     * build goes to the secondary one.
     */
    fun checkLicense(activity: Activity, force: Boolean) {
        if (force && isProBuild) {
            primaryValidator?.check(activity)
        } else secondaryValidator?.check(activity)
    }

    companion object : LazyWithArg<LicenseClient, Context>(::LicenseClient)
}
