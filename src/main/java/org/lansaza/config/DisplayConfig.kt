/*
 * Exposes display settings from the config store and opens the system live-wallpaper chooser with
 * this app's wallpaper service already selected. The refresh interval is cached in the instance
 * and cleared by reload. The boolean flags are read from the store on every access. Instances come
 * only from the companion, which passes the private constructor to LazyWithArg.
 */
package org.lansaza.config

import android.app.Activity
import android.app.WallpaperManager
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.options.RefreshRate
import org.lansaza.lib.utils.LazyWithArg
import java.util.concurrent.atomic.AtomicBoolean

class DisplayConfig private constructor(c: Context) : CachedConfigProvider(c, true) {

    companion object : LazyWithArg<DisplayConfig, Context>(::DisplayConfig) {
        const val NO_PARALLEL_RENDER_KEY = "settings_no_parallel_render"
        const val HIDE_5_SECS_KEY = "settings_hide5secs"
        const val REFRESH_RATE_KEY = "settings_refresh_rate"
        const val DIRECT_TOUCH_KEY = "settings_direct_touch"

        /**
         * The service class is looked up by name at runtime. If it is missing, the error is only
         * printed, and neither the picker nor onActivityNotFound runs. onActivityNotFound is
         * called only when no activity can handle the live-wallpaper intent.
         */
        fun openWallpaperPicker(activity: Activity, requestCode: Int, onActivityNotFound: () -> Unit) {
            try {
                val cls = Class.forName("org.lansaza.wallpaper.WpGLService")
                val intent = Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER)
                intent.putExtra(
                    WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                    ComponentName(activity, cls)
                )
                activity.startActivityForResult(intent, requestCode)
            } catch (e: ClassNotFoundException) {
                e.printStackTrace()
            } catch (e: ActivityNotFoundException) {
                KLog.warn(logTag(), "Wallpaper picker not found", e)
                onActivityNotFound()
            }
        }
    }

    val pendingFlag = AtomicBoolean(true)

    private var cachedRefreshMillis: Long? = null

    override fun reload() {
        cachedRefreshMillis = null
    }

    val refreshMillis: Long
        get() {
            val cached = cachedRefreshMillis
            if (cached != null) {
                return cached
            }
            // The stored RefreshRate is mapped to its maxRefreshMillis and kept until reload, so
            // later changes to the setting are not seen before then.
            val millis = getEnum(REFRESH_RATE_KEY, RefreshRate::class).maxRefreshMillis
            cachedRefreshMillis = millis
            return millis
        }

    val isNoParallelRender: Boolean
        get() = getString(NO_PARALLEL_RENDER_KEY, BuildEnv.isNoParallelRenderDefault().toString())
            .equals("true", ignoreCase = true)

    val isDirectTouch: Boolean
        get() = getString(DIRECT_TOUCH_KEY).equals("true", ignoreCase = true)

    val isHideAfter5Secs: Boolean
        get() = getString(HIDE_5_SECS_KEY).equals("true", ignoreCase = true)

    val isLiveWallpaperActive: Boolean
        get() {
            // A static wallpaper has no wallpaperInfo, so the null package never matches and the
            // result is false.
            return context.packageName == WallpaperManager.getInstance(context).wallpaperInfo?.packageName
        }
}
