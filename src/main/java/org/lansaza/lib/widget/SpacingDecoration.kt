/*
 * Sets offsets per view so that neighbouring cards add up to the spacing and the outer cards get
 * the margin. setSpanCount lets the column count change without a new decoration.
 */
package org.lansaza.lib.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Even gaps between the cards of a grid of spanCount columns, with margin on the outer sides;
 * views the predicate refuses get no gap.
 */
class SpacingDecoration(
    private var spanCount: Int,
    private val spacing: Int,
    private val margin: Int,
    private val predicate: (View) -> Boolean
) : RecyclerView.ItemDecoration() {

    fun setSpanCount(spanCount: Int) {
        this.spanCount = spanCount
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        if (!predicate(view)) return
        val lp = view.layoutParams as? StaggeredGridLayoutManager.LayoutParams
        val fullSpan = lp?.isFullSpan == true || spanCount <= 1
        // Only staggered grid layout params give a column; other params count as column 0. A full
        // span item gets the margin on both sides.
        val column = if (fullSpan) 0 else (lp?.spanIndex ?: 0)
        val last = if (fullSpan) 0 else spanCount - 1
        // With 3 columns, spacing 16 and margin 24: column 0 gets 24 left and 8 right, column 1
        // gets 8 and 8, and column 2 gets 8 left and 24 right. Odd spacing rounds down, so 15
        // gives gaps of 14.
        outRect.left = if (column == 0) margin else spacing / 2
        outRect.right = if (column == last) margin else spacing / 2
        outRect.top = spacing / 2
        outRect.bottom = spacing / 2
    }
}
