package org.lansaza.lib.utils

import android.content.Context
import android.graphics.Point
import android.view.ViewConfiguration
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Various methods to retrieve information realated to screen:
 * - Screen size
 * - Navigation bar
 *
 */
object ScreenUtils {
    /**
     * Process-wide caches filled on first use. clearCache resets only density and screen size; the
     * bar heights, max size and soft-key flag keep their first values for the life of the process.
     */
    private var cachedDensity: Float? = null
    private var statusBarHeight: Int? = null
    private var navigationBarHeight: Int? = null
    private var maxScreenSize: Int? = null
    /**
     * Set once from the first loaded screen size. Neither clearCache nor
     * loadScreenSize(ignoreCache = true) updates it.
     */
    private var maxScreenSize2: Int? = null
    private var softNavKeys: Boolean? = null
    private var screenSize: Point? = null

    /**
     * @param context a valid context
     * @return current display density
     */
    @JvmStatic
    fun getDensity(context: Context): Float {
        if (cachedDensity == null) {
            cachedDensity = context.resources.displayMetrics.density
        }
        return cachedDensity!!
    }

    /**
     * @param context a valid context
     * @return The height of the navigation bar (only if soft navigation bar exists) in DP
     */
    @JvmStatic
    fun getNavigationBarHeight(context: Context): Int {
        // This check runs before the cache, so a device with a permanent menu key always gets 0,
        // never the 50 dp fallback.
        if (!hasSoftNavigation(context)) {
            return 0
        }
        if (navigationBarHeight == null) {
            val resources = context.resources
            val id = resources.getIdentifier("navigation_bar_height", "dimen", "android")
            navigationBarHeight = if (id > 0) {
                // Converts pixels to dp and truncates. For example, 126 px at density 2.625 gives
                // 48.
                val density = resources.displayMetrics.density
                (resources.getDimensionPixelSize(id) / density).toInt()
            } else {
                0
            }
        }
        // A cached 0, from a missing resource or one under 1 dp, is replaced by 50 dp on every
        // call.
        return if (navigationBarHeight != null && navigationBarHeight!! > 0) {
            navigationBarHeight!!
        } else {
            50
        }
    }

    /**
     * @param context a valid context
     * @return The height of the current screen in DP
     */
    @JvmStatic
    fun getScreenHeightDp(context: Context): Int {
        // Rounds to the nearest dp. For example, 2280 px at density 2.75 gives 829.09, which
        // becomes 829.
        return (loadScreenSize(context).y / getDensity(context)).roundToInt()
    }

    /**
     * @param context a valid context
     * @return The width of the current screen in DP
     */
    @JvmStatic
    fun getScreenWidthDp(context: Context): Int {
        return (loadScreenSize(context).x / getDensity(context)).roundToInt()
    }

    /**
     * @param context a valid context
     * @return The max dimension (horizontal or vertical) of the screen
     */
    @JvmStatic
    fun getMaxScreenSize(context: Context): Int {
        if (maxScreenSize2 == null) {
            val screenSize = loadScreenSize(context)
            maxScreenSize2 = max(screenSize.x, screenSize.y)
        }
        return maxScreenSize2!!
    }

    /**
     * Load screen size if necessary with cache support
     *
     * @param context     a valid context
     * @param ignoreCache if true ignore possible cached size
     * @return The size of the screen
     */
    @JvmStatic
    @JvmOverloads
    fun loadScreenSize(context: Context, ignoreCache: Boolean = false): Point {
        // ignoreCache re-reads the size even when one is cached. The log fires only when a
        // previous size existed and the new one differs.
        if (screenSize == null || ignoreCache) {
            val newSize = ScreenSizeProvider.getScreenSize(context).let {
                Point(it.width, it.height)
            }
            if (screenSize != null && screenSize != newSize) {
                KLog.info(logTag, "New screen size: ${newSize.x}x${newSize.y}")
            }
            screenSize = newSize
        }
        return screenSize!!
    }

    @JvmStatic
    @JvmOverloads
    fun getScreenSize(context: Context, ignoreCache: Boolean = false): Point = loadScreenSize(context, ignoreCache)

    /**
     * @return The width of the current screen in pixels
     */
    @JvmStatic
    fun getScreenWidth(context: Context): Int = loadScreenSize(context).x

    /**
     * @return The density of the screen in dpi
     */
    @JvmStatic
    fun getScreenDensity(context: Context): Int = context.resources.displayMetrics.densityDpi

    /**
     * @param context a valid context
     * @return status bar height
     */
    @JvmStatic
    fun getStatusBarHeight(context: Context): Int {
        if (statusBarHeight == null) {
            val resources = context.resources
            val id = resources.getIdentifier("status_bar_height", "dimen", "android")
            statusBarHeight = if (id > 0) {
                val density = resources.displayMetrics.density
                (resources.getDimensionPixelSize(id) / density).toInt()
            } else {
                0
            }
        }
        return if (statusBarHeight != null && statusBarHeight!! > 0) {
            statusBarHeight!!
        } else {
            // A missing or zero status bar height falls back to 25 dp.
            25
        }
    }

    private fun hasSoftNavigation(context: Context): Boolean {
        if (softNavKeys == null) {
            // No permanent menu key is taken to mean that soft navigation exists.
            softNavKeys = !ViewConfiguration.get(context).hasPermanentMenuKey()
        }
        return softNavKeys!!
    }

    /**
     * @param context a valid context
     * @return true if screen size is wider than its height
     */
    @JvmStatic
    fun isLandscape(context: Context): Boolean {
        val screenSize = loadScreenSize(context)
        return screenSize.x > screenSize.y
    }

    /**
     * Leaves the other cached values untouched.
     */
    fun clearCache() {
        cachedDensity = null
        screenSize = null
    }
}
