/*
 * Colour helpers: a black or white contrast colour, picking the farther of two colours by
 * luminance, resolving theme attributes, and tinting drawables. Three of the functions are other
 * names for getThemeColor.
 */
package org.lansaza.lib.extensions

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.annotation.AttrRes
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.drawable.DrawableCompat

/**
 * Black or white, whichever reads better on this color; the alpha is kept.
 */
fun Int.contrast(): Int {
    // Above 0.5 luminance a colour counts as light and gets black; yellow, at about 0.93, gives
    // black, and navy gives white.
    val level = if (ColorUtils.calculateLuminance(this) > 0.5) 0 else 255
    return Color.argb(Color.alpha(this), level, level, level)
}

/**
 * Of the two colors, the one whose luminance is further from this color's.
 */
fun Int.contrastColor(first: Int, second: Int): Int {
    val own = ColorUtils.calculateLuminance(this)
    // When both luminance gaps are equal, first wins.
    return if (Math.abs(ColorUtils.calculateLuminance(first) - own) >= Math.abs(ColorUtils.calculateLuminance(second) - own)) first else second
}

/**
 * The color of a theme attribute, 0 when the theme has none.
 */
fun Context.getThemeColor(@AttrRes attr: Int): Int {
    val value = TypedValue()
    // resolveAttribute is asked to follow references; an attribute the theme lacks gives 0, which
    // is transparent.
    if (!theme.resolveAttribute(attr, value, true)) return 0
    // A reference to a colour resource is read through getColor; a literal colour sits directly in
    // data.
    return if (value.resourceId != 0) getColor(value.resourceId) else value.data
}

/**
 * The JvmName keeps this top-level function from clashing on the JVM with the extension, which
 * compiles to the same static signature.
 */
@JvmName("themeColorOf")
fun getThemeColor(context: Context, @AttrRes attr: Int): Int = context.getThemeColor(attr)

fun Context.resolveAttrColor(@AttrRes attr: Int): Int = getThemeColor(attr)

/**
 * Wrapping and then mutating gives this drawable its own state, so the tint does not spread to
 * other drawables made from the same resource.
 */
fun Drawable.tint(color: Int): Drawable = DrawableCompat.wrap(this).mutate().also { DrawableCompat.setTint(it, color) }
