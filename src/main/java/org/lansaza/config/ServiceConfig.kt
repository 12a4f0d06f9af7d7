package org.lansaza.config

import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.widget.Toast
import androidx.annotation.RequiresApi
import java.util.Locale
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.showToast
import org.lansaza.lib.options.NetworkRefreshRate
import org.lansaza.lib.options.NotifyMode
import org.lansaza.lib.options.NotifyVisibility
import org.lansaza.lib.utils.Intents
import org.lansaza.lib.utils.LazyWithArg

/**
 * A class to get the application service configuration
 */
class ServiceConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    /**
     * The stub name of the process service
     */
    val processServiceName: String by lazy { this.context.getString(R.string.process_service) }

    /**
     * The notification tag, based on the package name
     */
    val notificationTag: String

    /**
     * Cached [NotifyMode]
     */
    private var cachedNotifyMode: NotifyMode? = null
    /**
     * Cached like cachedNotifyMode and cleared together with it in invalidateCache().
     */
    private var cachedNotifyVisibility: NotifyVisibility? = null

    /**
     * @return True if the service notification is enabled
     */
    val isNotificationEnabled: Boolean
        get() = notifyMode == NotifyMode.ALWAYS ||
                (notifyMode != NotifyMode.DISABLED &&
                        ((BuildEnv.isDebug() && DebugConfig.getInstance(context).isAlwaysForeground) ||
                                (!isNotificationListenerEnabled(context) && isBatteryOptimizable)))

    /**
     * If sdk >= 26, the build flavor supports battery optimization and the app is battery optimized by the system
     *
     * @return True if it can be battery optimized
     */
    val isBatteryOptimizable: Boolean
        get() = Build.VERSION.SDK_INT >= 26
                && BuildEnv.flavor.supportsBatteryOptimization()
                && isBatteryOptimized(context)

    /**
     * @return The minimum time between notification updates
     */
    val notifyDelay: Int = 15000

    /**
     * @return The minimum time between widget updates
     */
    val updateInterval: Long
        get() = 1000 * 60 * 15 // 15 minutes in millis

    /**
     * @return The minimum time between weather updates
     */
    val refreshInterval: Long
        get() = try {
            // If the stored name is unknown to NetworkRefreshRate, valueOf throws and 3600000 ms
            // (1 hour) is returned instead.
            val value = getString(weatherRefreshKey, "M120")
            NetworkRefreshRate.valueOf(value).refreshInMillis
        } catch (e: IllegalArgumentException) {
            KLog.warn(logTag(), "Unable to get network refresh rate, returning default")
            3600000L
        }

    /**
     * @return [NotifyMode] representing the user settings
     */
    val notifyMode: NotifyMode
        get() {
            if (cachedNotifyMode == null) {
                val value = getString(notifyModeKey, NotifyMode.AUTO.toString())
                var mode: NotifyMode
                try {
                    mode = NotifyMode.valueOf(value)
                    // A stored DISABLED is turned into AUTO while a battery exemption is needed.
                    // The result is cached, so a later change in optimization state only takes
                    // effect after invalidateCache().
                    if (mode == NotifyMode.DISABLED && needsBatteryExemption(context)) {
                        mode = NotifyMode.AUTO
                    }
                } catch (e: Exception) {
                    KLog.warn(logTag(), "Unable to get notify mode setting")
                    mode = NotifyMode.AUTO
                }

                cachedNotifyMode = mode
            }
            // Always non-null after the block above; the fallback only satisfies the nullable
            // type.
            return cachedNotifyMode ?: NotifyMode.AUTO
        }

    /**
     * @return [NotifyVisibility] representing the user settings
     */
    val notifyVisibility: NotifyVisibility
        get() {
            if (cachedNotifyVisibility == null) {
                val value = getString(notifyVisibilityKey, NotifyVisibility.HIDE_ON_LOCK_SCREEN.toString())
                try {
                    cachedNotifyVisibility = NotifyVisibility.valueOf(value)
                } catch (e: Exception) {
                    KLog.warn(logTag(), "Unable to get notify visibility setting")
                    cachedNotifyVisibility = NotifyVisibility.HIDE_ON_LOCK_SCREEN
                }

            }
            return cachedNotifyVisibility ?: NotifyVisibility.HIDE_ON_LOCK_SCREEN
        }

    init {
        // Locale.US makes the formatting independent of the device locale. For example, package
        // "a.b" gives "a.b.notification".
        notificationTag = String.format(Locale.US, "%s.notification", this.context.packageName)
    }

    /**
     * On a invalidation event we reset part of the configuration
     */
    override fun invalidateCache() {
        // Only the cached settings are reset; processServiceName and notificationTag derive from
        // the package and never change.
        cachedNotifyMode = null
        cachedNotifyVisibility = null
    }

    //===========================
    //  System settings utils
    //===========================

    companion object : LazyWithArg<ServiceConfig, Context>(::ServiceConfig) {

        const val notifyModeKey = "settings_notifymode"
        const val notifyVisibilityKey = "settings_notifyvisibility"
        const val weatherRefreshKey = "settings_weather_refresh"
        const val defaultFlags = 1

        /**
         * @return True if the battery is being optimized for this application
         */
        fun isBatteryOptimized(context: Context): Boolean {
            // Stays false below API 23 or if the check throws, so in those cases the app is never
            // treated as optimized.
            var result = false
            try {
                val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    !powerManager.isIgnoringBatteryOptimizations(context.packageName)
                } else {
                    false
                }
            } catch (e: Exception) {
                KLog.warn(ServiceConfig.logTag(), "Unable to check battery optimization settings", e)
            }
            return result
        }

        /**
         * @return True if notification access has been granted
         */
        @JvmStatic
        fun isNotificationListenerEnabled(context: Context): Boolean {
            // A null setting counts as not enabled. The match is a substring test of the package name
            // against the stored listener list.
            return Settings.Secure.getString(context.contentResolver, "enabled_notification_listeners")?.let { flat ->
                flat.contains(context.packageName)
            } ?: false
        }

        /**
         * @param context  The current [Context]
         * @param serviceClass The service class
         *
         * @return True if the service is running
         */
        @JvmStatic
        fun isServiceRunning(context: Context, serviceClass: Class<*>): Boolean {
            var result = false
            try {
                val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
                // Integer.MAX_VALUE requests every entry. From API 26 the system returns only the
                // caller's own services.
                for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.name == service.service.className) {
                        result = true
                        break
                    }
                }
            } catch (e: Exception) {
                KLog.warn(ServiceConfig.logTag(), "Unable to check if service is running", e)
            }
            return result
        }

        /**
         * @param context the current context
         *
         * @return true if the build flavor supports battery optimization and app is being battery optimized
         */
        fun needsBatteryExemption(context: Context): Boolean {
            // Unlike isBatteryOptimizable, this has no API 26 check; below API 23
            // isBatteryOptimized() returns false anyway.
            return BuildEnv.flavor.supportsBatteryOptimization() && isBatteryOptimized(context)
        }

        /**
         * Open system settings for battery optimizations
         */
        @RequiresApi(Build.VERSION_CODES.M)
        @Suppress("unused")
        fun openBatteryOptimizationSettings(context: Context) {
            try {
                // Throws ActivityNotFoundException if nothing handles the intent. The toast only
                // appears after the settings screen starts; on failure the exception message is
                // shown instead.
                context.startActivity(Intents.batteryOptimizationSettings)
                Toast.makeText(context, R.string.notification_disable_optimization, Toast.LENGTH_LONG).show()
            } catch (e: ActivityNotFoundException) {
                KLog.error(ServiceConfig.logTag(), "Unable to open Android Battery Optimization Settings", e)
                context.showToast(e.localizedMessage, duration = Toast.LENGTH_SHORT)
            }
        }
    }
}
