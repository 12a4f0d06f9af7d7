package org.lansaza.config

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.tag
import org.lansaza.lib.options.RefreshRate
import org.lansaza.lib.utils.LazyWithArg

class WallpaperConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    companion object : LazyWithArg<WallpaperConfig, Context>(
        ::WallpaperConfig
    ) {
        const val REFRESH_RATE_KEY = "settings_refresh_rate"
        const val HIDE_5SECS_KEY = "settings_hide5secs"
        const val DIRECT_TOUCH_KEY = "settings_direct_touch"
        const val NO_PARALLEL_RENDER_KEY = "settings_no_parallel_render"

        /**
         * Open the wallpaper picker
         * @param activity Activity to use
         * @param requestCode request code
         * @param onActivityNotFound callback to invoke if wallpaper picker is not found
         */
        fun openWallpaperPicker(activity: Activity, requestCode: Int, onActivityNotFound: () -> Unit) {
            try {
                // The service class is looked up by name at runtime; if it is absent, the stack
                // trace is printed and neither the picker nor the callback runs.
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER).apply {
                    putExtra(
                        WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        ComponentName(
                            activity, Class.forName("org.lansaza.wallpaper.WpGLService")
                        )
                    )
                }
                // The outcome comes back to the activity's result callback under requestCode.
                activity.startActivityForResult(intent, requestCode)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: ActivityNotFoundException) {
                // The callback runs only when no activity handles the change-live-wallpaper
                // intent.
                KLog.error(tag(this), "Wallpaper picker not found", e)
                onActivityNotFound.invoke()
            }
        }
    }

    private var cachedRefreshMillis: Long? = null

    override fun invalidateCache() {
        cachedRefreshMillis = null
    }

    /**
     * Checks if parallel rendering is disabled
     * @return true if parallel rendering is disabled
     */
    fun isParallelRenderDisabled(): Boolean {
        // Flags are stored as strings; a case-insensitive "true" enables it, any other value
        // disables it.
        return getString(NO_PARALLEL_RENDER_KEY).equals("true", true)
    }

    /**
     * Checks if the hide 5 secs setting is enabled
     * @return true if the setting is enabled
     */
    fun isHide5SecsEnabled(): Boolean {
        return getString(HIDE_5SECS_KEY).equals("true", true)
    }

    /**
     * Returns the max refresh interval of the configured refresh rate, cached.
     * @return Refresh interval in milliseconds.
     */
    fun getRefreshMillis(): Long {
        // Read once and kept until invalidateCache(), so a changed refresh rate is not seen before
        // then.
        if (cachedRefreshMillis == null) {
            cachedRefreshMillis = getEnum(
                REFRESH_RATE_KEY, RefreshRate::class
            ).maxRefreshMillis
        }
        return cachedRefreshMillis!!
    }

    /**
     * Checks if direct touch mode is enabled
     * @return true if direct touch is enabled
     */
    val isDirectTouchEnabled: Boolean
        get() = getString(DIRECT_TOUCH_KEY).equals(
            "true",
            true
        )

    /**
     * Returns true if the current live wallpaper belongs to this app
     */
    val isCurrentWallpaper: Boolean
        get() {
            val ourPackage = context.packageName
            val wallpaperManager = WallpaperManager.getInstance(context)
            val wallInfo = wallpaperManager.wallpaperInfo
            // wallpaperInfo is null when the current wallpaper is not a live one; only the package
            // is compared, so any live wallpaper from this package counts.
            return wallInfo != null && ourPackage == wallInfo.packageName
        }
}
