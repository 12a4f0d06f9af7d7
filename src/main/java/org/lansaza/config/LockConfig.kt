/*
 * Stores and reads the lock screen switches as strings in the local config settings, reading them
 * again on each access.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.utils.LazyWithArg

class LockConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    /**
     * No values are cached here; every getter reads the stored setting.
     */
    override fun invalidateCache() {
    }

    fun setLockEnabled(enabled: Boolean) {
        // Disabling stores an empty string instead of "false". isLockEnabled is true only for
        // "true" in any case, so both read as disabled.
        putString(lockEnabledKey, if (enabled) "true" else "")
    }

    val isLockEnabled: Boolean
        get() = getString(lockEnabledKey, "").equals("true", ignoreCase = true)

    /**
     * @return True if the notification handler should wake the screen
     */
    val shouldWakeOnNotification: Boolean
        get() = !getString(noWakeOnNotificationKey, "").equals("true", ignoreCase = true)

    fun isWakeEnabled(): Boolean = isLockEnabled

    /**
     * The stored key is the negative one, so an unset value means the screen wakes, and only
     * "true" in any case turns waking off.
     */
    fun isNotificationWakeEnabled(): Boolean = shouldWakeOnNotification

    /**
     * The lock key is private and written only through setLockEnabled here; the no-wake key can
     * also be reached from outside the class.
     */
    companion object : LazyWithArg<LockConfig, Context>(::LockConfig) {
        private const val lockEnabledKey = "settings_lock_enabled"
        const val noWakeOnNotificationKey = "settings_no_wake_on_notification"
    }
}
