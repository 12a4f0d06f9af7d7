/*
 * Exposes the user's engine switches, at present the auto notification flag, read from the cached
 * config store.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.utils.LazyWithArg

/**
 * Switches of the engine that the user sets.
 */
class Kustom private constructor(c: Context) : CachedConfigProvider(c, true) {

    companion object : LazyWithArg<Kustom, Context>(::Kustom) {
        const val AUTO_NOTIFICATION_KEY = "settings_auto_notification"
    }

    /**
     * Nothing is cached in this class, so a reload has nothing to drop.
     */
    override fun reload() {
    }

    /**
     * Whether the notification shows by itself when the lock screen needs it
     */
    fun isAutoNotificationEnabled(): Boolean = getBoolean(AUTO_NOTIFICATION_KEY)
}
