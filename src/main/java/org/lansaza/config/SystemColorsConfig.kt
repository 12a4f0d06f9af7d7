/*
 * Loads the system's five tonal colour palettes from the platform's colour resources once and
 * hands them out as a Palette, kept until reset clears it. getTonalColor picks from a given
 * Palette the colour whose shade step lies nearest the requested one. Below Android 12 the Palette
 * is disabled and empty, so every lookup yields black.
 */
package org.lansaza.config

import android.content.Context
import android.graphics.Color
import android.os.Build
import androidx.annotation.ColorInt
import kotlin.math.abs
import org.lansaza.lib.utils.LazyWithArg

/**
 * The system's tonal colour palettes (Android 12 on), read once and kept until [reset], which the
 * settings broker calls when the wallpaper colours change.
 */
class SystemColorsConfig private constructor(context: Context) {

    companion object : LazyWithArg<SystemColorsConfig, Context>(::SystemColorsConfig) {
        /**
         * Shade steps in the order of each palette's array; getTonalColor searches them by
         * distance.
         */
        private val SHADES = intArrayOf(0, 10, 50, 100, 200, 300, 400, 500, 600, 700, 800, 900, 1000)

        enum class MaterialPalette { ACCENT1, ACCENT2, ACCENT3, NEUTRAL1, NEUTRAL2 }

        /**
         * The colours of each palette in the order of SHADES; enabled only where the system has
         * them.
         */
        class Palette(val enabled: Boolean, internal val colors: Map<MaterialPalette, IntArray>)
    }

    /**
     * Holding the application context means this instance keeps no Activity referenced.
     */
    private val appContext = context.applicationContext
    private var palette: Palette? = null

    fun reset() {
        palette = null
    }

    fun getPalette(): Palette = palette ?: load().also { palette = it }

    /**
     * The colour of the shade nearest to [shade] (0 the lightest, 1000 the darkest); black when
     * [from] has no such palette.
     */
    @ColorInt
    fun getTonalColor(palette: MaterialPalette, shade: Int, from: Palette): Int {
        val colors = from.colors[palette] ?: return Color.BLACK
        // Example: shade 450 is 50 from both 400 and 500, and minByOrNull keeps the first, so 400
        // wins. Values past either end clamp to 0 or 1000.
        return colors[SHADES.indices.minByOrNull { abs(SHADES[it] - shade) } ?: 0]
    }

    private fun load(): Palette {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return Palette(false, emptyMap())
        val res = appContext.resources
        // Each colour is looked up by name in the android package, for example
        // "system_accent1_500", one per shade step.
        return Palette(true, MaterialPalette.values().associateWith { p ->
            IntArray(SHADES.size) { i ->
                res.getColor(res.getIdentifier("system_${p.name.lowercase()}_${SHADES[i]}", "color", "android"), null)
            }
        })
    }
}
