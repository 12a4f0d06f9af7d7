/*
 * Paints a checkerboard over its bounds row by row. Each row starts one colour later than the row
 * above, so the colours alternate in both directions.
 */
package org.lansaza.lib.widget

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * The checkerboard shown behind transparent content: squares of [size] pixels alternating
 * [color1] and [color2] over [backgroundColor].
 */
class AlphaPatternDrawable : Drawable() {

    var backgroundColor: Int = 0
    var size: Int = 10
    var color1: Int = 0
    var color2: Int = 0

    private val paint = Paint()

    override fun draw(canvas: Canvas) {
        // A size of 0 or less is drawn as 1 pixel, so both loops always advance.
        val cell = size.coerceAtLeast(1)
        // The background ignores setAlpha and setColorFilter, because only the squares are drawn
        // with the paint.
        canvas.drawColor(backgroundColor)
        var top = bounds.top
        var row = 0
        while (top < bounds.bottom) {
            var left = bounds.left
            // Starting the column count at the row index shifts each row by one colour, so row 0
            // begins with color1 and row 1 with color2. The last squares of a row or column may
            // reach past the bounds.
            var column = row
            while (left < bounds.right) {
                paint.color = if (column % 2 == 0) color1 else color2
                canvas.drawRect(left.toFloat(), top.toFloat(), (left + cell).toFloat(), (top + cell).toFloat(), paint)
                left += cell
                column++
            }
            top += cell
            row++
        }
    }

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
