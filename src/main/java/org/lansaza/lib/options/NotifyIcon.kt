/*
 * Lists the small icon kinds of a preset notification. Each one flags whether it uses its own text
 * formula and its own font.
 */
package org.lansaza.lib.options

import android.content.Context
import android.graphics.Typeface
import org.lansaza.lib.utils.OptionLabel

/**
 * Small icon of a preset notification: the app's own glyph, a text formula drawn with the default
 * font, or a text formula drawn with a font of the preset.
 */
enum class NotifyIcon(
    val hasCustomExpression: Boolean,
    val hasCustomTypeface: Boolean
) : OptionLabel {
    /**
     * KUSTOM_ICON sets neither flag, so it uses the fixed fallback text and the bold default
     * typeface, which getTypeface returns for any context.
     */
    KUSTOM_ICON(false, false),
    TEXT(true, false),
    FONT_ICON(true, true);

    /**
     * Text drawn when the icon has no custom expression
     */
    val expression: String
        get() = "K"

    /**
     * Typeface used when the icon has no custom typeface
     */
    fun getTypeface(context: Context): Typeface = Typeface.DEFAULT_BOLD
}
