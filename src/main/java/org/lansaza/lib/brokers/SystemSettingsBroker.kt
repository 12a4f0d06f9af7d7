/*
 * Tracks the system state that drives redraws: dark mode, the formatted next-alarm string,
 * location mode and wallpaper colors. Each value is cached and compared with the fresh one, and
 * only a change calls dispatch with COLOR_CHANGED or SETTINGS_FLAGS. The content observers and the
 * wallpaper colors listener are registered while visible and removed when hidden. Every visibility
 * change clears the caches and runs SettingsObserver.onChange once directly. Broadcasts for the
 * next alarm and wallpaper changes arrive in onIntent through the filters added in
 * registerFilters, and they add flags to the passed UpdateFlags instead of dispatching.
 */
package org.lansaza.lib.brokers

import android.app.AlarmManager
import android.app.WallpaperColors
import android.app.WallpaperManager
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.annotation.ColorInt
import org.lansaza.config.ConfigManager
import org.lansaza.config.SystemColorsConfig
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.extensions.logTag

class SystemSettingsBroker(kServiceManager: BrokerManager) : Broker(kServiceManager) {

    private val settingsObserver = SettingsObserver()
    private val secureObserver = LocationModeObserver()
    /**
     * Starts empty, and a missing alarm setting is also read as empty, so having no alarm at
     * startup does not count as a change.
     */
    private var lastAlarm: String = ""
    private var lastLocationMode: LocationMode? = null
    private var colorsChangedListener: Any? = null
    /**
     * Null means unknown; isDarkMode fills it and every visibility change clears it.
     */
    private var systemDarkModeCache: Boolean? = null

    override fun onDestroy() {
    }

    override fun onIntent(updatedFlags: UpdateFlags, intent: Intent) {
        if (AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED == intent.action) {
            updatedFlags.merge(UpdateFlags.SETTINGS_FLAGS)
        }
        if (Intent.ACTION_WALLPAPER_CHANGED == intent.action) {
            // Resets the shared colors config before flagging, the same step the colors-changed
            // listener takes before it dispatches.
            SystemColorsConfig.get(context).reset()
            updatedFlags.addFlags(2147483648L)
        }
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible) {
            // notifyForDescendants is true, so a change to any URI under these tables wakes the
            // observers, not just the settings they read.
            context.contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver)
            context.contentResolver.registerContentObserver(Settings.Secure.CONTENT_URI, true, secureObserver)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The listener is built once and kept, so removeOnColorsChangedListener receives
                // the same instance that was added.
                if (colorsChangedListener == null) {
                    colorsChangedListener = WallpaperManager.OnColorsChangedListener { _: WallpaperColors?, _: Int ->
                        SystemColorsConfig.get(context).reset()
                        dispatch(UpdateFlags.COLOR_CHANGED)
                    }
                }
                (colorsChangedListener as? WallpaperManager.OnColorsChangedListener)?.let { listener ->
                    val handler = Handler(Looper.getMainLooper())
                    WallpaperManager.getInstance(context).addOnColorsChangedListener(listener, handler)
                }
            }
        } else {
            context.contentResolver.unregisterContentObserver(settingsObserver)
            context.contentResolver.unregisterContentObserver(secureObserver)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                (colorsChangedListener as? WallpaperManager.OnColorsChangedListener)?.let { listener ->
                    WallpaperManager.getInstance(context).removeOnColorsChangedListener(listener)
                }
            }
        }
        // With the cache cleared, the direct onChange call below always finds that dark mode
        // differs from null and dispatches COLOR_CHANGED. It also dispatches SETTINGS_FLAGS if the
        // alarm string changed. This happens on hide as well as on show.
        systemDarkModeCache = null
        SystemColorsConfig.get(context).reset()
        settingsObserver.onChange(true)
    }

    override fun registerFilters(fgFilter: IntentFilter, bgFilter: IntentFilter) {
        bgFilter.addAction(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED)
        fgFilter.addAction(Intent.ACTION_WALLPAPER_CHANGED)
    }

    /**
     * Get the current device location mode
     */
    fun getLocationMode(): LocationMode? {
        if (lastLocationMode == null) {
            // Read once and then kept until LocationModeObserver sees a different mode; a null
            // result is read again on the next call.
            lastLocationMode = LocationMode.getCurrent(context)
        }
        return lastLocationMode
    }

    /**
     * Get the ARGB color of the given material palette and shade, taken from the current
     * system palette.
     */
    @ColorInt
    fun getMaterialColor(palette: SystemColorsConfig.Companion.MaterialPalette, shade: Int): Int {
        return SystemColorsConfig.get(context).getTonalColor(palette, shade, getPalette())
    }

    /**
     * Returns the current system color palette
     */
    fun getPalette(): SystemColorsConfig.Companion.Palette {
        return SystemColorsConfig.get(context).getPalette()
    }

    /**
     * Returns true if the system dark mode is enabled
     */
    fun isDarkMode(): Boolean {
        if (systemDarkModeCache == null) {
            systemDarkModeCache = ConfigManager.getSystemDarkMode(context)
        }
        // Compared with true so that a null cache reads as false.
        return systemDarkModeCache == true
    }

    /**
     * Returns true if the system color palette is enabled, colors can then be read
     * using [getMaterialColor]
     */
    fun isSystemPaletteEnabled(): Boolean {
        return getPalette().enabled
    }

    /**
     * Content observer which looks for changes of the system dark mode and of the next alarm.
     */
    private inner class SettingsObserver : ContentObserver(null) {

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val isDarkMode = ConfigManager.getSystemDarkMode(context)
            if (isDarkMode != systemDarkModeCache) {
                systemDarkModeCache = isDarkMode
                dispatch(UpdateFlags.COLOR_CHANGED)
            }
            (Settings.System.getString(context.contentResolver, Settings.System.NEXT_ALARM_FORMATTED) ?: "").let {
                if (it != lastAlarm) {
                    logTag()
                    lastAlarm = it
                    dispatch(UpdateFlags.SETTINGS_FLAGS)
                }
            }
        }
    }

    /**
     * Content observer which looks for changes of the device location mode.
     */
    private inner class LocationModeObserver : ContentObserver(null) {

        override fun onChange(selfChange: Boolean) {
            super.onChange(selfChange)
            val newMode = LocationMode.getCurrent(context)
            // lastLocationMode is still null if getLocationMode was never called, so the first
            // non-null mode seen here dispatches.
            if (newMode != lastLocationMode) {
                logTag()
                lastLocationMode = newMode
                dispatch(UpdateFlags.SETTINGS_FLAGS)
            }
        }
    }
}
