/*
 * Builds notification icon bitmaps. The chained setters only store values; draw does the work. It
 * evaluates the text as an Expression, joins the result with every look setting and the bitmap
 * size into a key, and redraws only when that key differs from the last one. The key's leading
 * text part also decides whether the formula's cached value can be reused.
 */
package org.lansaza.lib.notify

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import org.lansaza.lib.KContext
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.options.NotifyIcon
import org.lansaza.lib.parser.Expression

/**
 * Draws the small icon of a preset notification: the icon's text, a formula evaluated in the
 * notification's context, in white, one line per line of text, as large as fits the bitmap less
 * the padding (px). Draws again only when the text or its look changed.
 */
class NotifyIconBuilder(kContext: KContext) {
    private val expression = Expression(kContext)
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
    }
    private var notifyIcon = NotifyIcon.KUSTOM_ICON
    private var flags = UpdateFlags.FLAG_UPDATE_NONE
    private var typeface: Typeface = Typeface.DEFAULT
    private var text = ""
    private var padding = 0f
    private var lineSpacing = 0f
    /**
     * The last key drawn, null before the first draw. Its text prefix tells draw whether the text
     * has changed.
     */
    private var drawnKey: String? = null
    private var value = ""

    fun setNotifyIcon(notifyIcon: NotifyIcon) = apply { this.notifyIcon = notifyIcon }

    fun setFlags(flags: UpdateFlags) = apply { this.flags = flags }

    fun setTypeface(typeface: Typeface) = apply { this.typeface = typeface }

    fun setText(text: String) = apply { this.text = text }

    fun setPadding(padding: Float) = apply { this.padding = padding }

    fun setLineSpacing(lineSpacing: Float) = apply { this.lineSpacing = lineSpacing }

    /**
     * @return true if the bitmap was drawn again
     */
    fun draw(bitmap: Bitmap): Boolean {
        // The formula is evaluated again only when it changed or the flags touch what it reads.
        expression.setExpression(text)
        if (drawnKey == null || expression.updateFlags.matchesAny(flags) || !drawnKey!!.startsWith("$text\u0000")) {
            value = expression.evaluate()
        }
        // The fields are joined with NUL, so a change to text, value, icon, typeface, padding,
        // spacing or size gives a new key. For example, the same text on a bitmap resized from 48
        // to 64 still redraws.
        val key = listOf(text, value, notifyIcon, typeface, padding, lineSpacing, bitmap.width, bitmap.height)
            .joinToString("\u0000")
        if (key == drawnKey) {
            return false
        }
        drawnKey = key
        // The bitmap is cleared before the empty check, so a blank value leaves it transparent and
        // still counts as drawn.
        bitmap.eraseColor(Color.TRANSPARENT)
        val lines = value.split('\n').filter { it.isNotEmpty() }
        if (lines.isEmpty()) {
            return true
        }
        val width = bitmap.width - 2 * padding
        val height = bitmap.height - 2 * padding
        paint.typeface = typeface
        // The usable height, less spacing, is split among the lines. For example, height 100 with
        // 2 lines and spacing 10 gives a size of 45.
        paint.textSize = (height - lineSpacing * (lines.size - 1)) / lines.size
        val widest = lines.maxOf { paint.measureText(it) }
        // This step only shrinks the text, never grows it. For example, width 80 against a widest
        // line of 120 scales the size by two thirds. The check for widest above zero avoids
        // dividing by zero.
        if (widest > width && widest > 0) {
            paint.textSize *= width / widest
        }
        val lineHeight = paint.textSize + lineSpacing
        val canvas = Canvas(bitmap)
        // Centres the block vertically, its height being lines times lineHeight minus one spacing.
        // Ascent is negative, so subtracting 0.9 of it moves the first baseline down by most of
        // the glyph height.
        var y = (bitmap.height - lineHeight * lines.size + lineSpacing) / 2f - paint.ascent() * 0.9f
        for (line in lines) {
            // The x coordinate is the bitmap's centre, which works because paint is set to
            // Align.CENTER.
            canvas.drawText(line, bitmap.width / 2f, y, paint)
            y += lineHeight
        }
        return true
    }
}
