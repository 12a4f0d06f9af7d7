/*
 * Resolves theme attributes to colors or resource ids against the dark or light app style picked
 * from ConfigManager. It also builds tinted or icon-font drawables in those colors, sized 24dp
 * with 2dp padding. Resolved values stay in a process-wide map keyed by attribute id until
 * clearCache empties it. A theme change is therefore seen only after clearCache runs.
 */
package org.lansaza.lib.utils

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import cf.R
import com.mikepenz.iconics.IconicsDrawable
import com.mikepenz.iconics.typeface.IIcon
import org.lansaza.config.ConfigManager
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.tint
import org.lansaza.lib.options.Theme
import java.util.concurrent.ConcurrentHashMap

object ThemeAttrs {
    /**
     * The name Java callers use for this object
     */
    @JvmField
    val instance = this

    private val logTag: String = KLog.makeLogTag(ThemeAttrs::class.java)
    /**
     * Maps attribute id to its resolved value, filled on the first lookup of each attribute.
     */
    private val attrCache = ConcurrentHashMap<Int, Int>()

    @JvmStatic
    @Deprecated("This doesnt consider theme override, use ThemeActivity instead")
    fun getThemeColor(context: Context, @AttrRes attr: Int): Int {
        if (!attrCache.containsKey(attr)) {
            synchronized(attrCache) {
                // Reads the one requested attribute straight from the chosen app style, so its
                // value sits at index 0 of the typed array.
                val typedArray = context.theme.obtainStyledAttributes(
                    getThemeStyle(context),
                    intArrayOf(attr)
                )
                // An attribute the style does not define resolves to the default 0, and that 0 is
                // cached like any other value. The array is recycled before storing, since a
                // TypedArray must be handed back once read.
                typedArray.getColor(0, 0).run {
                    typedArray.recycle()
                    attrCache[attr] = this
                }
            }
        }
        return attrCache[attr]!!
    }

    @JvmStatic
    @StyleRes
    @Deprecated("This doesnt consider theme override, use ThemeActivity instead")
    fun getThemeStyle(context: Context): Int {
        // Any theme other than DARK, including a missing setting that maps elsewhere, falls to the
        // light style.
        return if (ConfigManager.get(context).getTheme() == Theme.DARK)
            R.style.AppTheme_Dark
        else
            R.style.AppTheme_Light
    }

    @Deprecated("use context.getColor directly", ReplaceWith("context.getColor(color)"))
    @JvmStatic
    fun getColor(context: Context, @ColorRes color: Int) = context.getColor(color)

    /**
     * Clearing under the same monitor the lookups use keeps a clear from landing between a
     * lookup's read and its store.
     */
    fun clearCache() {
        synchronized(attrCache) {
            attrCache.clear()
        }
    }

    @Deprecated("This doesnt consider theme override, use ThemeActivity instead")
    fun getThemeResourceId(context: Context, @AttrRes attr: Int): Int {
        if (!attrCache.containsKey(attr)) {
            synchronized(attrCache) {
                val typedArray = context.theme.obtainStyledAttributes(
                    getThemeStyle(context),
                    intArrayOf(attr)
                )
                // Returns 0 when the attribute does not point at a resource.
                typedArray.getResourceId(0, 0).run {
                    typedArray.recycle()
                    attrCache[attr] = this
                }
            }
        }
        return attrCache[attr]!!
    }


    fun getTintedDrawable(@DrawableRes icon: Int, context: Context): Drawable? {
        return ContextCompat.getDrawable(context, icon)?.apply {
            // Tints the drawable with the color resolved from the kustomIcons attribute; a null
            // drawable is returned untouched.
            tint(getThemeColor(context, R.attr.kustomIcons))
        }
    }

    fun createIconDrawable(icon: IIcon, context: Context) =
        createIconDrawableWithColor(icon, context, R.attr.kustomIcons)

    fun createIconDrawableWithColor(
        icon: IIcon,
        context: Context,
        colorId: Int
    ) = IconicsDrawable(context, icon).apply {
        color(getThemeColor(context, colorId))
        // Size and padding are given in dp and turned into pixels for the context before being
        // applied.
        sizePx(UnitHelper.dpToPx(24f, context))
        paddingPx(UnitHelper.dpToPx(2f, context))
    }

    fun createIconDrawableFromName(
        icon: String,
        context: Context,
        colorId: Int
    ) = try {
        // If building from the icon name throws, the error is logged and an empty drawable takes
        // its place, still getting the same color, size and padding below.
        IconicsDrawable(context, icon)
    } catch (e: Exception) {
        KLog.error(logTag, "Unable to create icon from string: $icon", e)
        IconicsDrawable(context)
    }.apply {
        color(getThemeColor(context, colorId))
        sizePx(UnitHelper.dpToPx(24f, context))
        paddingPx(UnitHelper.dpToPx(2f, context))
    }

}
