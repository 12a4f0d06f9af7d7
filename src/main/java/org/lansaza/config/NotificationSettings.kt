/*
 * Holds notification preferences, reading stored strings through the inherited getString and
 * parsing them into enum options, with fallbacks when a value is missing or cannot be parsed. The
 * notify mode and visibility are each parsed once and kept in nullable fields, and reload clears
 * both so the next read parses the stored value again. The companion gives static checks of system
 * state: whether the notification listener is enabled, whether a service is running, and whether
 * battery optimization applies. shouldShowNotification combines the stored mode with these checks.
 */
package org.lansaza.config

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import java.util.Locale
import kotlin.jvm.JvmStatic
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.showToast
import org.lansaza.lib.options.NetworkRefreshRate
import org.lansaza.lib.options.NotifyMode
import org.lansaza.lib.options.NotifyVisibility
import org.lansaza.lib.utils.LazyWithArg

class NotificationSettings private constructor(c: Context) : CachedConfigProvider(c, true) {

    /**
     * The constructor is private, so instances come only from this companion, which hands
     * ::NotificationSettings to LazyWithArg.
     */
    companion object : LazyWithArg<NotificationSettings, Context>(::NotificationSettings) {
        const val PREF_NOTIFY_MODE = "settings_notifymode"

        const val PREF_NOTIFY_VISIBILITY = "settings_notifyvisibility"

        const val PREF_WEATHER_REFRESH = "settings_weather_refresh"

        const val NOTIFY_VERSION = 1

        /**
         * The setting holds a list of listener component names, matched here as a substring
         * against the package name. If the setting is absent (null), the listener is treated as
         * not enabled.
         */
        @JvmStatic
        fun isNotificationListenerEnabled(context: Context): Boolean =
            Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners"
            )?.contains(context.packageName) ?: false


        /**
         * Scans the running services reported by ActivityManager, passing Integer.MAX_VALUE as the
         * limit, for a class name equal to serviceClass.name. Any exception is logged and the
         * service counts as not running.
         */
        @JvmStatic
        @Suppress("DEPRECATION")
        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            try {
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.name == service.service.className) {
                        return true
                    }
                }
            } catch (e: Exception) {
                KLog.warn(logTag(this), "Unable to check if service is running", e)
            }

            return false
        }

        /**
         * Returns true while the package is not exempt from battery optimization. If the check
         * throws, it logs and returns false, so a failed check reads as optimization being off.
         */
        fun isBatteryOptimizationEnabled(context: Context): Boolean {
            try {
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val hasIgnored = pm.isIgnoringBatteryOptimizations(context.packageName)
                return !hasIgnored
            } catch (e: Exception) {
                KLog.warn(logTag(this), "Unable to check battery optimization settings", e)
                return false
            }
        }

        /**
         * Opens the system list of battery optimization settings and then shows a long toast with
         * guidance. If no activity handles the intent, it logs the error and shows the exception
         * message in a short toast instead.
         */
        fun openBatterySettings(context: Context) {
            try {
                context.startActivity(createBatterySettingsIntent())
                Toast.makeText(context, R.string.notification_disable_optimization, Toast.LENGTH_LONG).show()
            } catch (e: ActivityNotFoundException) {
                KLog.error(logTag(this), "Unable to open Android Battery Optimization Settings", e)
                context.showToast(e.localizedMessage, duration = Toast.LENGTH_SHORT)
            }
        }

        private fun createBatterySettingsIntent(): Intent {
            val intent = Intent()
            intent.action = Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS

            return intent
        }

        /**
         * On API 34 or later this is true even when the package is exempt. For example, with a
         * foreground notification required, an exempt package gives false on API 33 and true on
         * API 34.
         */
        fun needsBatteryOptimizationFix(context: Context): Boolean =
            BuildEnv.isForegroundNotificationRequired() && (isBatteryOptimizationEnabled(context) || Build.VERSION.SDK_INT >= 34)
    }

    private var notifyMode: NotifyMode? = null
    private var cachedNotifyVisibility: NotifyVisibility? = null
    val timeoutMs = 15 * 1_000
    /**
     * Locale.US keeps the formatting independent of the device locale. For example, package a.b
     * gives the channel id a.b.notification.
     */
    val notificationChannelId: String = String.format(Locale.US, "%s.notification", context.packageName)

    /**
     * The lazy delegate generates a getter whose JVM name would clash with the public
     * getProcessServiceName method, so it is renamed.
     */
    @get:JvmName("processServiceNameValue")
    private val processServiceName: String by lazy {
        context.getString(R.string.process_service)
    }

    /**
     * Only the two parsed enums are cached. networkRefreshInterval reads storage on every access
     * and is not affected.
     */
    override fun reload() {
        this.notifyMode = null
        this.cachedNotifyVisibility = null
    }


    /**
     * Falls back to 3,600,000 ms only when the stored name is not a NetworkRefreshRate constant.
     * An unset value uses "M120" instead.
     */
    val networkRefreshInterval: Long get() {
        try {
            val network = NetworkRefreshRate.valueOf(getString(PREF_WEATHER_REFRESH, "M120"))
            return network.getRefreshInMillis()
        } catch (e: IllegalArgumentException) {
            KLog.warn(logTag(this), "Unable to get network refresh rate, returning default")
        }

        // One hour
        return 3600000L
    }

    /**
     * 15 × 60 × 1000 = 900,000 ms.
     */
    val defaultRefreshInterval: Long
        get() = 15 * 60 * 1000L

    /**
     * The DISABLED-to-AUTO override is cached along with the parsed mode. A later change in
     * battery state is not seen until reload.
     */
    fun getNotifyMode(): NotifyMode {
        if (this.notifyMode == null) {
            var notifyMode = NotifyMode.AUTO
            val notifyModeStr = getString(PREF_NOTIFY_MODE, notifyMode.toString())
            try {
                val storedMode = NotifyMode.valueOf(notifyModeStr)
                notifyMode = storedMode

                // A stored DISABLED mode falls back to AUTO when the battery optimization fix is needed
                if (storedMode === NotifyMode.DISABLED && needsBatteryOptimizationFix(context)) {
                    notifyMode = NotifyMode.AUTO
                }
            } catch (e: Exception) {
                KLog.warn(logTag(this), "Unable to get notify mode setting")
                notifyMode = NotifyMode.AUTO
            }

            this.notifyMode = notifyMode
        }
        // Here notifyMode is the cached field, because the local variable is scoped to the if
        // block.
        return notifyMode ?: NotifyMode.AUTO
    }

    /**
     * HIDE_ON_LOCK_SCREEN is used both when nothing is stored and when the stored string is not a
     * NotifyVisibility name.
     */
    val notifyVisibility: NotifyVisibility get() {
        if (this.cachedNotifyVisibility == null) {
            val notifyVisibilityStr = getString(PREF_NOTIFY_VISIBILITY, NotifyVisibility.HIDE_ON_LOCK_SCREEN.toString())
            try {
                cachedNotifyVisibility = NotifyVisibility.valueOf(notifyVisibilityStr)
            } catch (e: Exception) {
                KLog.warn(logTag(this), "Unable to get notify visibility setting")
                cachedNotifyVisibility = NotifyVisibility.HIDE_ON_LOCK_SCREEN

            }

        }
        return cachedNotifyVisibility ?: NotifyVisibility.HIDE_ON_LOCK_SCREEN
    }


    /**
     * The string resource is read on the first call and then reused.
     */
    fun getProcessServiceName(): String {
        return processServiceName
    }

    /**
     * The branches are checked in order. A DISABLED mode that getNotifyMode replaced with AUTO
     * skips the second branch and reaches the later checks.
     */
    fun shouldShowNotification(): Boolean =
        when {
            // Always show notifications on 'always' regardless of whatever, this is an override
            getNotifyMode() == NotifyMode.ALWAYS -> true
            // When disabled, we never show no matter what
            getNotifyMode() == NotifyMode.DISABLED -> false
            BuildEnv.isAutoNotificationSupported() && Kustom.getInstance(context).isAutoNotificationEnabled() -> true
            // Otherwise show only when battery optimization requires it
            else -> isBatteryOptimizationRequired()
        }

    /**
     * Applies the same condition as needsBatteryOptimizationFix to this instance's context.
     */
    fun isBatteryOptimizationRequired(): Boolean = BuildEnv.isForegroundNotificationRequired() && (isBatteryOptimizationEnabled(context) || Build.VERSION.SDK_INT >= 34)

}
