/*
 * Turns a list of formula example entries into cards of four kinds: a header, a section header,
 * sections and code examples. getItemViewType picks a view type from each entry's class.
 * onCreateViewHolder inflates the matching card layout and wires its clicks to the callback.
 * onBindViewHolder then casts the entry back to the class that view type implies. Assigning
 * entries redraws the whole list.
 */
package org.lansaza.lib.editor.formula.model

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import org.lansaza.app.resources.R
import org.lansaza.lib.editor.formula.data.CodeEntry
import org.lansaza.lib.editor.formula.data.FormulaExampleEntry
import org.lansaza.lib.editor.formula.data.HeaderEntry
import org.lansaza.lib.editor.formula.data.SectionEntry
import org.lansaza.lib.editor.formula.data.SectionHeaderEntry
import org.lansaza.lib.editor.formula.widget.FormulaExampleListCard

class FormulaExampleListAdapter(private val callback: FormulaExampleListCallback) :
        RecyclerView.Adapter<CardViewHolder<out FormulaExampleListCard>>() {

    var entries: List<FormulaExampleEntry> = emptyList()
        set(value) {
            field = value
            // Any assignment, even of the same list, rebinds every item, because no diff is
            // computed.
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder<out FormulaExampleListCard> {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                HeaderViewHolder(inflater.inflate(
                        R.layout.k_formula_example_header_card,
                        parent,
                        false
                ) as FormulaExampleListCard)
            }
            VIEW_TYPE_SECTION_HEADER -> {
                SectionHeaderViewHolder(inflater.inflate(
                        R.layout.k_formula_example_section_header_card,
                        parent,
                        false
                ) as FormulaExampleListCard) {
                    // Tapping the section header clears the filter by reporting null.
                    callback.onFilterChanged(null)
                }
            }
            VIEW_TYPE_SECTION -> {
                SectionViewHolder(inflater.inflate(
                        R.layout.k_formula_example_section_card,
                        parent,
                        false
                ) as FormulaExampleListCard) {
                    // Tapping a section reports its name as the filter.
                    callback.onFilterChanged(it.name)
                }
            }

            VIEW_TYPE_CODE -> {
                // Reports the example's code together with the card's checked state.
                CodeViewHolder(inflater.inflate(
                        R.layout.k_formula_example_code_card,
                        parent,
                        false
                ) as FormulaExampleListCard) { entry, isChecked ->
                    callback.onExampleSelected(entry.code, isChecked)
                }
            }
            else -> throw RuntimeException("Invalid item view type $viewType")

        }.apply {
            // The full-span flag only takes effect when the inflated params belong to a
            // StaggeredGridLayoutManager. With any other layout manager the safe cast yields null,
            // and the card keeps a normal span.
            itemView.apply {
                if (this is FormulaExampleListCard) {
                    (layoutParams as? StaggeredGridLayoutManager.LayoutParams)?.isFullSpan = fullSpan
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun getItemViewType(position: Int): Int {
        // Each entry class maps to one view type. For example, a SectionEntry gives 3, which later
        // creates a SectionViewHolder. An entry of any other class throws.
        val type = entries[position]
        return when (type) {
            is HeaderEntry -> VIEW_TYPE_HEADER
            is SectionHeaderEntry -> VIEW_TYPE_SECTION_HEADER
            is SectionEntry -> VIEW_TYPE_SECTION
            is CodeEntry -> VIEW_TYPE_CODE
            else -> throw RuntimeException("Invalid item type ${type::class} $type at $position")
        }
    }

    override fun onBindViewHolder(holder: CardViewHolder<out FormulaExampleListCard>, position: Int) {
        // The casts rely on RecyclerView handing back a holder built for this position's view
        // type, so the holder class matches the entry class.
        val entry = entries[position]
        when (holder) {
            is HeaderViewHolder -> holder.bind(entry as HeaderEntry)
            is SectionViewHolder -> holder.bind(entry as SectionEntry)
            is SectionHeaderViewHolder -> holder.bind(entry as SectionHeaderEntry)
            is CodeViewHolder -> holder.bind(entry as CodeEntry)
            else -> throw RuntimeException("Bind not implemented for entry: $entry")
        }
    }

    companion object {
        /**
         * The four values must stay distinct, since they select both the layout and the holder
         * class.
         */
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_SECTION_HEADER = 2
        const val VIEW_TYPE_SECTION = 3
        const val VIEW_TYPE_CODE = 4
    }
}
