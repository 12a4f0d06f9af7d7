/*
 * Text span helpers: colour a range, strip spans of a type, and colour the $…$ formulas of an
 * expression with the theme's secondary colour.
 */
package org.lansaza.lib.extensions

import android.content.Context
import android.text.SpannableString
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import androidx.annotation.ColorInt
import org.lansaza.lockscreen.R

/**
 * Colours the text from start to end; text typed at the span's edges takes the colour too.
 */
fun <T : Spannable> T.applySpan(@ColorInt color: Int, start: Int, end: Int): T {
    setSpan(ForegroundColorSpan(color), start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
    return this
}

/**
 * Looks over the whole text, from 0 to length, and removes every span of the given type.
 */
fun <T> Spannable.removeSpans(type: Class<T>) {
    getSpans(0, length, type).forEach { removeSpan(it) }
}

/**
 * The expression with each formula, from its opening '$' to its closing one, in the theme's
 * secondary colour; text outside formulas keeps its colour.
 */
fun CharSequence?.highlightExpression(context: Context): CharSequence? {
    if (this == null) return null
    val color = context.contextColor(R.attr.kColorSecondary)
    // Works on a copy, so the caller's text is left unchanged.
    val text = SpannableString(this)
    var start = -1
    // Dollar signs pair up from left to right. In "a $x$ b $y", only "$x$" is coloured; the last,
    // unpaired '$' stays plain.
    forEachIndexed { i, c ->
        if (c == '$') {
            if (start < 0) {
                start = i
            } else {
                // The end index is exclusive, so i + 1 makes the closing '$' part of the span.
                text.applySpan(color, start, i + 1)
                start = -1
            }
        }
    }
    return text
}
