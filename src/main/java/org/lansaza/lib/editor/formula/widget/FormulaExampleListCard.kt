/*
 * A FrameLayout base for example cards that reads two boolean layout flags from XML attributes at
 * construction and offers two open hooks that do nothing here, so subclasses decide how to refresh
 * or reset their content.
 */
package org.lansaza.lib.editor.formula.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import org.lansaza.lib.R.styleable

open class FormulaExampleListCard @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    var noMargin: Boolean = false

    var fullSpan: Boolean = false

    init {
        // Both flags default to false when the attribute is missing, and recycle is called last so
        // the typed array is released only after both reads.
        context.obtainStyledAttributes(attrs, styleable.FormulaExampleListCard, defStyleAttr, 0)
                .apply {
                    noMargin = getBoolean(styleable.FormulaExampleListCard_exampleCardNoMargin,
                            false)
                    fullSpan = getBoolean(styleable.FormulaExampleListCard_exampleCardFullSpan,
                            false)
                    recycle()
                }
    }

    open fun refreshState() {

    }

    open fun resetState() {

    }

}
