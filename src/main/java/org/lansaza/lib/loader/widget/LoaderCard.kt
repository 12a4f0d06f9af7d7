/*
 * Base card view that records whether it spans the full grid width and clears its click listeners
 * when recycled. Subclasses set the span in their init blocks and may extend recycle.
 */
package org.lansaza.lib.loader.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/**
 * Root view of every card of the loader's list. A full-span card takes all the grid's columns.
 */
open class LoaderCard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    /**
     * False by default, so a plain card takes a single column unless told otherwise.
     */
    private var fullSpan = false

    fun setFullSpan(fullSpan: Boolean) {
        this.fullSpan = fullSpan
    }

    fun isFullSpan(): Boolean = fullSpan

    /**
     * Called when the card's holder is recycled; drops what the card still shows.
     */
    open fun recycle() {
        // Clearing both listeners keeps a recycled card from calling back for the entry it showed
        // before. An override that skips super keeps the old listeners.
        setOnClickListener(null)
        setOnLongClickListener(null)
    }
}
