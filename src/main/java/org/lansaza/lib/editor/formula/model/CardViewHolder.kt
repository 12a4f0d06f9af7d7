/*
 * Each bind fills the card's text views through the shared setText and, for tappable cards,
 * installs click listeners that report the bound entry to the callback given at construction.
 */
package org.lansaza.lib.editor.formula.model

import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.lansaza.lockscreen.R
import org.lansaza.lib.editor.formula.data.CodeEntry
import org.lansaza.lib.editor.formula.data.HeaderEntry
import org.lansaza.lib.editor.formula.data.SectionEntry
import org.lansaza.lib.editor.formula.data.SectionHeaderEntry
import org.lansaza.lib.editor.formula.widget.FormulaExampleListCard

/**
 * Holder of one card of the formula example list.
 */
abstract class CardViewHolder<T : FormulaExampleListCard>(val card: T) : RecyclerView.ViewHolder(card) {

    /**
     * A card whose layout lacks the id is skipped, since the missing view gives null and the
     * assignment does not run.
     */
    protected fun setText(id: Int, text: CharSequence?) {
        card.findViewById<TextView>(id)?.text = text
    }
}

class HeaderViewHolder(card: FormulaExampleListCard) : CardViewHolder<FormulaExampleListCard>(card) {
    /**
     * The title is a string resource, resolved with the card's context at each bind.
     */
    fun bind(entry: HeaderEntry) = setText(R.id.title, card.context.getString(entry.titleRes))
}

/**
 * Tapping the header of a function's examples goes back to the list of functions.
 */
class SectionHeaderViewHolder(card: FormulaExampleListCard, private val onClick: () -> Unit) :
    CardViewHolder<FormulaExampleListCard>(card) {
    fun bind(entry: SectionHeaderEntry) {
        setText(R.id.title, entry.title)
        card.setOnClickListener { onClick() }
    }
}

/**
 * Tapping a function shows its examples.
 */
class SectionViewHolder(card: FormulaExampleListCard, private val onClick: (SectionEntry) -> Unit) :
    CardViewHolder<FormulaExampleListCard>(card) {
    fun bind(entry: SectionEntry) {
        setText(R.id.title, entry.title)
        setText(R.id.desc, entry.desc)
        card.findViewById<ImageView>(R.id.icon)?.setImageResource(entry.iconRes)
        // The listener is set anew on every bind, so a recycled card reports its current entry,
        // not the one it first showed.
        card.setOnClickListener { onClick(entry) }
    }
}

/**
 * A tap inserts the code, a long tap puts it in place of the whole text.
 */
class CodeViewHolder(card: FormulaExampleListCard, private val onCheck: (CodeEntry, Boolean) -> Unit) :
    CardViewHolder<FormulaExampleListCard>(card) {
    fun bind(entry: CodeEntry) {
        setText(R.id.desc, entry.desc)
        setText(R.id.text, entry.code)
        setText(R.id.result, entry.result)
        card.setOnClickListener { onCheck(entry, false) }
        // Returning true consumes the long tap, so the inserting click does not also fire.
        card.setOnLongClickListener { onCheck(entry, true); true }
    }
}
