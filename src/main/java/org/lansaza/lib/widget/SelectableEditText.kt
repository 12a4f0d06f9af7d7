/*
 * Forwards every cursor or selection move to one optional listener, after the superclass has
 * handled the move.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText

/**
 * An EditText that also reports where the cursor or selection moves to.
 */
class SelectableEditText @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.editTextStyle
) : AppCompatEditText(context, attrs, defStyleAttr) {

    private var onSelectionChangedListener: ((Int, Int) -> Unit)? = null

    fun setOnSelectionChangedListener(listener: ((Int, Int) -> Unit)?) {
        onSelectionChangedListener = listener
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // For a plain cursor, both arguments are the same offset.
        onSelectionChangedListener?.invoke(selStart, selEnd)
    }
}
