/*
 * Decides whether pro features are allowed, and stores the billing debug switch and per-provider
 * settings in local config. isProAllowed combines isBillingCheckRequired with the build type, and
 * isPremium defers to the licence result that LicenseConfig stored.
 */
package org.lansaza.config

import android.content.Context
import android.os.Build
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.utils.LazyWithArg

class BillingConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    val isProAllowed: Boolean
        get() {
            // True when no billing check is required or BuildEnv reports a debug build.
            return !isBillingCheckRequired() || BuildEnv.isDebugBuild()
        }

    /**
     * Whether pro has been bought, as the licence check last stored it.
     */
    fun isPremium(): Boolean = LicenseConfig.getInstance(context).isLicensed

    private val isTestDevice: Boolean
        get() {
            return (Build.MODEL == "Pixel 2 XL"
                    || Build.MODEL == "Nexus 6P"
                    || Build.MODEL == "Redmi 7A"
                    || Build.MODEL == "SM-A125F")
        }

    private val isEmulator: Boolean
        get() {
            val fingerprint: String = Build.FINGERPRINT
            // Any single match among the fingerprint, model, manufacturer, brand, device and
            // product tests counts as an emulator.
            return (fingerprint.startsWith("generic")
                    || fingerprint.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic")
                    || "google_sdk" == Build.PRODUCT)
        }

    fun isBillingCheckRequired(): Boolean {
            return when {
                isBillingDisabled -> false
                // Reached only outside release builds. The default "" never equals the on marker,
                // so until setDebugBillingEnabled(true) runs, this returns false and isProAllowed
                // becomes true.
                !BuildEnv.isReleaseBuild && isDebugEnabled -> SKU_DEBUG_ON == getString(SKU_DEBUG, "")
                else -> true
            }
        }

    fun getProviderSetting(provider: String): String? {
        // Lowercasing makes "Foo" and "foo" share one key with setProviderState.
        return getString("settings_provider_${provider.lowercase()}")
    }

    fun setProviderState(provider: String, state: String) {
        putString("settings_provider_${provider.lowercase()}", state)
    }

    fun setDebugBillingEnabled(enabled: Boolean) {
        // Stores one of two fixed markers rather than a boolean; only the on marker is compared in
        // isBillingCheckRequired.
        putString(SKU_DEBUG, if (enabled) SKU_DEBUG_ON else SKU_DEBUG_OFF)
    }

    /**
     * Fixed at false, so the first branch of isBillingCheckRequired never applies.
     */
    private val isBillingDisabled: Boolean
        get() = false

    /**
     * Fixed at true, so non-release builds always reach the stored-marker comparison.
     */
    private val isDebugEnabled: Boolean
        get() = true

    override fun invalidateCache() {
        // Nothing to do here
    }

    /**
     * The constructor is private, so instances come from this LazyWithArg companion.
     */
    companion object : LazyWithArg<BillingConfig, Context>(::BillingConfig) {
        private const val SKU_DEBUG_ON = "asdjlasdkljaskdlasj"
        private const val SKU_DEBUG_OFF = "asodoqwieopqwieqwop"
        private const val SKU_DEBUG = "skudebug"

        const val debugIsNotProKey = "settings_debug_is_not_pro"
        const val debugCheckLicenseKey = "settings_debug_check_license"
    }
}
