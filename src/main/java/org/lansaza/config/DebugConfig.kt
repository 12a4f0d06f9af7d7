/*
 * Reads debug toggles from local config as booleans. Each getter looks up its own key and is true
 * only when the stored string equals "true", ignoring case, so a missing or different value reads
 * false.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.utils.LazyWithArg

class DebugConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    val isLowMemoryDebug: Boolean
        get() {
            // A null lookup compares unequal to "true" rather than throwing.
            return getString(lowMemoryKey).equals("true", true)
        }

    val isAlwaysIntro: Boolean
        get() {
            return getString(alwaysIntroKey).equals("true", true)
        }

    val isAlwaysForeground: Boolean
        get() {
            return getString(alwaysForegroundKey).equals("true", true)
        }

    val isAlwaysKgeocode: Boolean
        get() {
            return getString(alwaysKgeocodeKey).equals("true", true)
        }

    /**
     * Every getter rereads its key and nothing is cached, so there is nothing to clear.
     */
    override fun invalidateCache() {
        // Nothing to do here
    }

    companion object : LazyWithArg<DebugConfig, Context>(::DebugConfig) {
        const val alwaysForegroundKey = "settings_always_foreground"
        const val lowMemoryKey = "settings_debug_low_memory"
        const val alwaysKgeocodeKey = "settings_debug_always_kgeocode"
        const val alwaysIntroKey = "settings_debug_always_intro"
    }

}
