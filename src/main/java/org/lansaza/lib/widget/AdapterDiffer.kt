/*
 * Gives adapters a shared default way to turn a list replacement into the finest set of update
 * notifications, computed with DiffUtil on the caller's thread.
 */
package org.lansaza.lib.widget

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView

/**
 * For adapters that take a whole new list of entries: works out what changed against the old one
 * and tells the adapter only that.
 */
interface AdapterDiffer {

    /**
     * Items that [areItemsTheSame] pairs up and that are not equal are reported as changed.
     */
    fun <T> diffAndDispatch(
        adapter: RecyclerView.Adapter<*>,
        old: List<T>,
        new: List<T>,
        areItemsTheSame: (T, T) -> Boolean
    ) {
        // Entries paired by areItemsTheSame are compared with equals, so for data classes any
        // changed field reports a change; moves are detected as well.
        DiffUtil.calculateDiff(object : DiffUtil.Callback() {
            override fun getOldListSize() = old.size
            override fun getNewListSize() = new.size
            override fun areItemsTheSame(oldPos: Int, newPos: Int) = areItemsTheSame(old[oldPos], new[newPos])
            override fun areContentsTheSame(oldPos: Int, newPos: Int) = old[oldPos] == new[newPos]
        }).dispatchUpdatesTo(adapter)
    }
}
