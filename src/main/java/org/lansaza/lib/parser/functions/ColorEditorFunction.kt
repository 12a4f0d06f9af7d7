/*
 * Implements the "ce" expression function, which edits a color given as its first argument and
 * returns the result formatted by UnitHelper.convertToARGB. The filters invert, contrast and comp
 * return at once and never read an amount. The filters alpha, sat and lum read an optional amount,
 * which an 'a' or 'r' prefix turns into a relative change. Any other filter text is parsed as a
 * second color and blended with the first. The hsv array is reused by the sat and lum filters
 * rather than being allocated on each call.
 */
package org.lansaza.lib.parser.functions

import android.graphics.Color
import com.mattyork.colours.Colour
import gf.R.drawable as DrawableRes
import gf.R.string as StringRes
import org.lansaza.lib.extensions.contrast
import org.lansaza.lib.extensions.parseColor
import org.lansaza.lib.parser.ExpressionContext
import org.lansaza.lib.utils.MathUtils
import org.lansaza.lib.utils.UnitHelper
import java.util.Locale
import kotlin.math.roundToInt

class ColorEditorFunction : DocumentedFunction(
    "ce", StringRes.function_coloreditor_title, StringRes.function_coloreditor_desc,
    minArgs = 2, maxArgs = 3
) {

    init {
        addArgument(ArgType.COLOR, "color", StringRes.function_coloreditor_arg_color, false)
        addArgument(ArgType.OPTION, "filter", StringRes.function_coloreditor_arg_filter, false)
        addArgument(ArgType.NUMBER, "amount", StringRes.function_coloreditor_arg_amount, true)
        addExample("#FF0000, invert", StringRes.function_coloreditor_example_invert)
        addExample("#FF0000, comp", StringRes.function_coloreditor_example_compl)
        addExample("#FF0000, contrast", StringRes.function_coloreditor_example_contr)
        addExample("#FF0000, alpha, 50", StringRes.function_coloreditor_example_alpha)
        addExample("#FF0000, sat, 0", StringRes.function_coloreditor_example_sat)
        addExample("#FF0000, lum, 50", StringRes.function_coloreditor_example_lum)
        addExample("#FF0000, lum, a50", StringRes.function_coloreditor_example_alum)
        addExample("#FF0000, alpha, r50", StringRes.function_coloreditor_example_ralpha)
        addExample("#FF0000, #FF0000, 50", StringRes.function_coloreditor_example_gradient)
    }

    override val icon: Int
        get() = DrawableRes.ic_function_ce

    /**
     * Scratch buffer that Color.colorToHSV fills with hue, saturation and value; saturation and
     * value are in 0..1.
     */
    private val hsv = FloatArray(3)

    /**
     * Mixes the colors channel by channel, with amount as the start color's share in percent. For
     * example, amount 50 applied to FF0000 and opaque black gives red 127.5, rounded to 128, and
     * alpha 255.
     */
    private fun blendColors(startColor: Int, endColor: Int, amount: Int): Int {
        val ratio1 = amount.toFloat() / 100
        val ratio2 = (100 - amount).toFloat() / 100
        return Color.argb(
            (Color.alpha(startColor) * ratio1 + Color.alpha(endColor) * ratio2).roundToInt(),
            (Color.red(startColor) * ratio1 + Color.red(endColor) * ratio2).roundToInt(),
            (Color.green(startColor) * ratio1 + Color.green(endColor) * ratio2).roundToInt(),
            (Color.blue(startColor) * ratio1 + Color.blue(endColor) * ratio2).roundToInt()
        )
    }

    @Suppress("DefaultLocale")
    @Throws(FunctionException::class)
    override fun evaluate(arguments: MutableIterator<Any>, c: ExpressionContext): Any {
        try {
            var color = parseArgument(arguments).parseColor(0)
            val filter = parseArgument(arguments)

            if (filter.equals("invert", ignoreCase = true)) {
                return UnitHelper.convertToARGB(
                    Color.argb(
                        Color.alpha(color),
                        255 - Color.red(color),
                        255 - Color.green(color),
                        255 - Color.blue(color)
                    )
                )
            } else if (filter.equals("contrast", ignoreCase = true)) {
                color = color.contrast()
                return UnitHelper.convertToARGB(color)
            } else if (filter.equals("comp", ignoreCase = true)) {
                color = Colour.complementaryColor(color)
                return UnitHelper.convertToARGB(color)
            }

            // Type 'e' means an absolute amount. With no third argument the amount is 100, so
            // "alpha" alone makes the color fully opaque and a two-color blend returns the first
            // color unchanged.
            var type = 'e'
            var amountStr = "100"

            if (arguments.hasNext()) {
                amountStr = parseArgument(arguments).lowercase(Locale.ROOT)
            }
            // Optional prefix: 'a' adds to, 'r' subtracts from the current value
            if (!amountStr[0].isDigit() && amountStr.length > 1) {
                // A prefix is split off only when digits follow it, so "r50" gives type 'r' and
                // amount "50", while a lone "a" goes to parseInt as it is.
                type = amountStr[0]
                amountStr = amountStr.substring(1)
            }

            // The amount is clamped to 0..100 in every mode, so "a150" adds at most 100.
            val amount = MathUtils.clampInt(0, 100, MathUtils.parseInt(amountStr))
            if (filter.equals("alpha", ignoreCase = true)) {
                var alpha: Int
                if (type == 'a') {
                    // Relative alpha works in raw 0..255 units, not percent, so alpha 255 with
                    // "r50" gives 205. The absolute branch below maps a percent onto 0..255, so 50
                    // gives 127.5, rounded to 128.
                    alpha = MathUtils.clampInt(0, 0xff, Color.alpha(color) + amount)
                } else if (type == 'r') {
                    alpha = MathUtils.clampInt(0, 0xff, Color.alpha(color) - amount)
                } else {
                    alpha = (amount * 2.55f).roundToInt()
                }
                color = Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color))
                return UnitHelper.convertToARGB(color)
            } else if (filter.equals("sat", ignoreCase = true)) {
                Color.colorToHSV(color, hsv)
                if (type == 'a') {
                    // Saturation is scaled to percent, shifted, clamped and scaled back. For
                    // example, 0.8 with "a50" gives 130, clamped to 100, which becomes 1.0.
                    hsv[1] = MathUtils.clampFloat(0f, 100f, hsv[1] * 100f + amount) / 100f
                } else if (type == 'r') {
                    hsv[1] = MathUtils.clampFloat(0f, 100f, hsv[1] * 100f - amount) / 100f
                } else {
                    hsv[1] = amount / 100f
                }

                // Passing the original alpha keeps the input's transparency, which the HSV round
                // trip would otherwise drop.
                color = Color.HSVToColor(Color.alpha(color), hsv)
                return UnitHelper.convertToARGB(color)
            } else if (filter.equals("lum", ignoreCase = true)) {
                // "lum" changes the HSV value channel, not HSL lightness, so setting it to 100 on
                // a dark color gives the fully bright version of that hue, not white.
                Color.colorToHSV(color, hsv)
                if (type == 'a') {
                    hsv[2] = MathUtils.clampFloat(0f, 100f, hsv[2] * 100f + amount) / 100f
                } else if (type == 'r') {
                    hsv[2] = MathUtils.clampFloat(0f, 100f, hsv[2] * 100f - amount) / 100f
                } else {
                    hsv[2] = amount / 100f
                }
                color = Color.HSVToColor(Color.alpha(color), hsv)
                return UnitHelper.convertToARGB(color)
            } else {
                // Filter text that matches no filter name is read as a second color, with
                // Color.BLACK passed as the fallback.
                val color2 = UnitHelper.parseColor(filter, Color.BLACK)
                color = blendColors(color, color2, amount)
            }
            return UnitHelper.convertToARGB(color)
        } catch (e: NumberFormatException) {
            throw FunctionException("Invalid type of arguments: " + e.message)
        } catch (e: NoSuchElementException) {
            throw FunctionException("Invalid number of arguments")
        }
    }

}
