/*
 * Reads config values from a private preferences file named remote_config. Until init runs, every
 * read falls back to its default.
 */
package org.lansaza.lib.remoteconfig

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's remote configuration: the values last fetched, kept in the app's preferences. No
 * remote config service is reached here, so no value is fetched and absent keys stay absent.
 */
object ConfigHolder : ConfigStore {
    private var prefs: SharedPreferences? = null
    private var updatesEnabled = true

    @JvmStatic
    fun init(context: Context) {
        // The application context is used so that the singleton holds no activity.
        prefs = context.applicationContext.getSharedPreferences("remote_config", Context.MODE_PRIVATE)
    }

    override fun setUpdatesEnabled(enabled: Boolean) {
        updatesEnabled = enabled
    }

    override fun getLastUpdateTime(): Long = prefs?.getLong("last_update", 0) ?: 0

    /**
     * Returns an empty string both for an absent key and before init, as ConfigStore requires.
     */
    override fun getString(key: String): String = prefs?.getString(key, null) ?: ""
}
