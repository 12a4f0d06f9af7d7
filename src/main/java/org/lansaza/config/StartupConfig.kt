/*
 * Reads one stored flag on demand. shouldPreferEditor is true only when the stored value is "true"
 * in any letter case, so a missing or different value gives false. Nothing is cached, so reload is
 * empty.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.utils.LazyWithArg

class StartupConfig private constructor(c: Context) : CachedConfigProvider(c, true) {

    companion object : LazyWithArg<StartupConfig, Context>(::StartupConfig) {
        const val PREFER_EDITOR_KEY = "settings_on_start_prefer_editor"
    }

    override fun reload() {
    }

    fun shouldPreferEditor(): Boolean {
        return getString(PREFER_EDITOR_KEY, null).equals("true", ignoreCase = true)
    }
}
