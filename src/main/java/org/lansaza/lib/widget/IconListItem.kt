/*
 * Builds the row in code at construction: an icon, a weighted column of title over text, then a
 * progress wheel and a check box. All sizes come from a 16 dp unit. Each setter shows or hides
 * only its own view.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

/**
 * A list row: an icon, a title over a text, and at its end a progress wheel or a check box.
 */
class IconListItem @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    private val icon = ImageView(context)
    private val title = TextView(context).apply { @Suppress("DEPRECATION") setTextAppearance(context, android.R.style.TextAppearance_Medium) }
    private val text = TextView(context)
    private val progress = ProgressBar(context)
    /**
     * Not clickable or focusable, so taps reach the row instead of toggling the box.
     */
    private val check = CheckBox(context).apply { isClickable = false; isFocusable = false }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        // At density 2 the unit is 32 px. That gives 16 px vertical padding, a 48 px icon with a
        // 32 px gap, and a 64 px progress wheel.
        val padding = (16 * resources.displayMetrics.density).toInt()
        setPadding(padding, padding / 2, padding, padding / 2)
        addView(icon, LayoutParams(padding * 3 / 2, padding * 3 / 2).apply { marginEnd = padding })
        addView(LinearLayout(context).apply {
            orientation = VERTICAL
            addView(title)
            addView(text)
        }, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
        // The wheel and the check box stay visible until setLoading or setChecked hides them.
        addView(progress, LayoutParams(padding * 2, padding * 2))
        addView(check)
    }

    fun setIcon(resId: Int?) {
        icon.visibility = if (resId == null) View.GONE else View.VISIBLE
        // A null id hides the icon but leaves its previous image in place.
        resId?.let { icon.setImageResource(it) }
    }

    fun setTitle(value: CharSequence) {
        title.text = value
    }

    fun setText(value: CharSequence) {
        text.text = value
        text.visibility = if (value.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setLoading(loading: Boolean) {
        progress.visibility = if (loading) View.VISIBLE else View.GONE
    }

    /**
     * Null hides the check box.
     */
    fun setChecked(checked: Boolean?) {
        check.visibility = if (checked == null) View.GONE else View.VISIBLE
        check.isChecked = checked == true
    }
}
