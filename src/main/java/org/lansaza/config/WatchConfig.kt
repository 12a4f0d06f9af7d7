/*
 * Reads the watch face settings from the cached config store, at present which space index is
 * shown.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.utils.LazyWithArg

/**
 * Settings of the watch face spaces.
 */
class WatchConfig private constructor(c: Context) : CachedConfigProvider(c, true) {

    companion object : LazyWithArg<WatchConfig, Context>(::WatchConfig) {
        const val ACTIVE_SPACE_KEY = "settings_watch_active_space"
    }

    /**
     * reload has nothing to clear, since activeSpace parses the stored text on each read; a value
     * such as "abc" reads as 0.
     */
    override fun reload() {
    }

    /**
     * Index of the space the watch shows; 0 when unset.
     */
    val activeSpace: Int
        get() = getString(ACTIVE_SPACE_KEY, "0").toIntOrNull() ?: 0
}
