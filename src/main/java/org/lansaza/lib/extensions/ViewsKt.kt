/*
 * View helpers for visibility, fades, text binding, bitmap size checks and fit scaling. Hidden
 * views are always set to GONE, never INVISIBLE.
 */
package org.lansaza.lib.extensions

import android.graphics.Bitmap
import android.graphics.Rect
import android.view.View
import android.widget.TextView
import kotlin.math.abs
import kotlin.math.min

fun View.setVisible(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Fades the view in or out and leaves it VISIBLE or GONE.
 */
fun View.animateVisibility(visible: Boolean) {
    // Cancelling first keeps the GONE end action of an earlier fade-out from firing after a
    // fade-in starts.
    animate().cancel()
    if (visible) {
        // Only a view that was not visible starts from transparent; a visible one fades from its
        // current alpha.
        if (visibility != View.VISIBLE) alpha = 0f
        visibility = View.VISIBLE
        animate().alpha(1f).start()
    } else if (visibility == View.VISIBLE) {
        animate().alpha(0f).withEndAction { visibility = View.GONE }.start()
    }
}

/**
 * Shows the text, or hides the view when there is none.
 */
fun TextView.bindText(text: CharSequence?) {
    this.text = text
    setVisible(!text.isNullOrEmpty())
}

/**
 * A null bitmap is never the same size.
 */
fun Bitmap?.isSameSize(width: Int, height: Int): Boolean = this != null && this.width == width && this.height == height

/**
 * The factor that fits this rectangle into the target one keeping its proportions. Heights may be
 * given bottom-up (negative), only their size counts.
 */
fun Rect.scaleToFit(target: Rect): Float {
    val w = abs(width()).toFloat()
    val h = abs(height()).toFloat()
    // An empty rectangle returns 1, meaning no scaling, instead of dividing by zero.
    if (w == 0f || h == 0f) return 1f
    // The smaller factor keeps both sides inside the target: 100x50 into 200x200 gives min(2, 4) =
    // 2.
    return min(abs(target.width()) / w, abs(target.height()) / h)
}
