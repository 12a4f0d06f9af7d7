/*
 * Reports the screen size in pixels through a strategy chosen once, when the object is first used,
 * from the SDK level. API 31 and up read the current window bounds from a UI context, API 30 reads
 * the system display metrics, and older levels read the default display's real metrics. The API 31
 * and older paths fall back to Resources.getSystem() metrics when their primary source is
 * unavailable.
 */
package org.lansaza.lib.utils

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.util.DisplayMetrics
import android.util.Size
import android.view.Display
import android.view.WindowManager
import androidx.annotation.RequiresApi
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag

object ScreenSizeProvider {

    private val sizeProvider: ScreenSizeBase

    init {
        sizeProvider =
            when {
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> ScreenSizeApi31()
                // Q is API 29, so after the S check above this branch covers exactly API 30.
                Build.VERSION.SDK_INT > Build.VERSION_CODES.Q -> ScreenSizeApi30()
                else -> ScreenSizeBase()
            }
    }

    fun getScreenSize(context: Context): Size = sizeProvider.getScreenSize3(context)

    private open class ScreenSizeBase {
        open fun getScreenSize3(context: Context): Size {
            return try {
                val wm = context.getSystemService(WindowManager::class.java)
                @Suppress("DEPRECATION")
                val display: Display? = wm.defaultDisplay
                // getRealMetrics counts the full display including system bars; with no default
                // display, system resource metrics are used instead.
                val dm = if (display != null) {
                    @Suppress("DEPRECATION")
                    DisplayMetrics().apply { display.getRealMetrics(this) }
                } else {
                    Resources.getSystem().displayMetrics
                }
                return Size(dm.widthPixels, dm.heightPixels)
            } catch (e: Exception) {
                KLog.warn(this.logTag(), "Error getting screen size via service: ${e.message}")
                val dm = Resources.getSystem().displayMetrics
                Size(dm.widthPixels, dm.heightPixels)
            }
        }
    }

    @RequiresApi(Build.VERSION_CODES.R)
    private class ScreenSizeApi30 : ScreenSizeBase() {

        override fun getScreenSize3(context: Context): Size {

            val dm = Resources.getSystem().displayMetrics
            return Size(dm.widthPixels, dm.heightPixels)
        }
    }

    @RequiresApi(Build.VERSION_CODES.S)
    private class ScreenSizeApi31 : ScreenSizeBase() {
        override fun getScreenSize3(context: Context): Size {
            // currentWindowMetrics is read only from a UI context such as an activity; it reports
            // this window's bounds, which in multi-window mode can be smaller than the screen.
            return if (context.isUiContext) {
                val metrics = context.getSystemService(WindowManager::class.java).currentWindowMetrics
                Size(metrics.bounds.width(), metrics.bounds.height())
            } else {
                KLog.warn(
                    this.logTag(),
                    "Using getScreenSize() from non UI context"
                )
                val dm = Resources.getSystem().displayMetrics
                Size(dm.widthPixels, dm.heightPixels)
            }

        }
    }
}
