/*
 * Base holder for the loader's cards. recycle only calls unbind, which does nothing unless a
 * subclass overrides it to drop listeners or reset the card.
 */
package org.lansaza.lib.loader.model

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Holder of one card of the loader's list. [recycle] runs when the list recycles the card and
 * lets the holder [unbind] what it set on it.
 */
open class CardHolder<T : View>(card: T) : RecyclerView.ViewHolder(card) {

    open fun unbind() {}

    open fun recycle() {
        unbind()
    }
}
