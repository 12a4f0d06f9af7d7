/*
 * Gives DiffUtil two snapshots of the loader's list. Rows match when their class and id are equal,
 * so all rows of one class with a null id match each other. Contents compare with equals, which
 * means fields for data classes and identity for items that don't override equals.
 */
package org.lansaza.lib.loader.model

import androidx.recyclerview.widget.DiffUtil
import org.lansaza.lib.loader.data.Item

/**
 * Compares two display lists: an item is the same when it has the same class and id, and
 * unchanged when it is equal.
 */
class DiffResult(private val oldList: List<Item>, private val newList: List<Item>) : DiffUtil.Callback() {

    override fun getOldListSize(): Int = oldList.size

    override fun getNewListSize(): Int = newList.size

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val old = oldList[oldItemPosition]
        val new = newList[newItemPosition]
        // The class is compared first, so two row types that share a uri stay distinct rows.
        return old.javaClass == new.javaClass && old.id() == new.id()
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean =
        oldList[oldItemPosition] == newList[newItemPosition]
}
