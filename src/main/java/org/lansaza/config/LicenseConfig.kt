/*
 * Decides between the licensed and free edition using build flags and a stored SKU value, and also
 * stores per-provider state strings. isFreeVersion and the isPro getter both derive from
 * isLicensed. The isPro setter writes the token that the next isLicensed read compares against.
 * Nothing is cached, so reload has nothing to clear.
 */
package org.lansaza.config

import android.content.Context
import android.os.Build
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.utils.LazyWithArg

class LicenseConfig private constructor(c: Context) : CachedConfigProvider(c, true) {

    companion object : LazyWithArg<LicenseConfig, Context>(::LicenseConfig) {

        private const val SKU_DEBUG_KEY = "skudebug"
        private const val PRO_TOKEN = "asdjlasdkljaskdlasj"
        private const val FREE_TOKEN = "asodoqwieopqwieqwop"

        // Debug Keys
        const val PRO_FLAG_KEY = "settings_debug_is_not_pro"
        const val CHECK_LICENSE_KEY = "settings_debug_check_license"
    }

    private val isSkuBypassed: Boolean
        get() {
            return false
        }

    private val isKnownTestDevice: Boolean
        get() {
            val models = arrayOf(
                "Pixel 2 XL", "Pixel 7",
                "ANE-LX1", "Nexus 6P",
                "Redmi 7A",
                "SM-A125F", "SM-A155F",
                "SM-R940"
            )
            return models.contains(Build.MODEL)

        }

    private val isEmulator: Boolean
        get() {
            return Build.FINGERPRINT.startsWith("generic")
                    || Build.FINGERPRINT.startsWith("Android/sdk_")
                    || Build.FINGERPRINT.startsWith("google/sdk_")
                    || Build.FINGERPRINT.contains("emulator")
                    || Build.FINGERPRINT.startsWith("unknown")
                    || Build.MODEL.contains("google_sdk")
                    || Build.MODEL.contains("Emulator")
                    || Build.MODEL.contains("Android SDK built for x86")
                    || Build.MANUFACTURER.contains("Genymotion")
                    || (Build.BRAND.startsWith("generic") && Build.DEVICE.startsWith("generic"))
                    || "google_sdk" == Build.PRODUCT

        }

    private val isLicenseCheckEnabled: Boolean
        get() {
            return true
        }


    val isFreeVersion: Boolean
        get() {
            // A forced-free build reports free even when isLicensed is true.
            return !isLicensed || BuildEnv.isForceFree()
        }

    val isLicensed: Boolean
        get() {
            // The checks run in order. A bypassed SKU gives false. Then a forced-pro build or a
            // disabled license check gives true. Only after that must the stored SKU equal
            // PRO_TOKEN, and an unset SKU reads as empty, which fails the comparison.
            return if (isSkuBypassed) {
                false
            } else if (BuildEnv.isForcePro() || !isLicenseCheckEnabled) {
                true
            } else PRO_TOKEN == getString(SKU_DEBUG_KEY, "")

        }


    override fun reload() {
    }

    var isPro: Boolean
        get() = isLicensed
        set(pro) {
            // Setting false stores FREE_TOKEN instead of clearing the key, and that value also
            // fails the PRO_TOKEN comparison.
            setString(SKU_DEBUG_KEY, if (pro) PRO_TOKEN else FREE_TOKEN)
        }

    fun getProviderState(provider: String): String {
        // The provider name is lowercased, so "Foo" and "foo" share the key settings_provider_foo.
        return getString("settings_provider_${provider.lowercase()}")
    }

    fun setProviderState(provider: String, state: String) {
        setString("settings_provider_${provider.lowercase()}", state)
    }
}
