/*
 * Feeds a RecyclerView from a list of preset module options, building one button-style view per
 * row and sending its clicks to the OptionCallback given in the constructor. Assigning entries
 * passes the old and new lists to autoNotify, which matches rows by id. Each row's view type is
 * the ordinal of its option type, and onCreateViewHolder turns that ordinal back into the type to
 * choose the widget.
 */
package org.lansaza.lib.editor.module.model

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.Delegates
import org.lansaza.lib.editor.module.data.PresetModuleOption
import org.lansaza.lib.editor.module.data.PresetModuleOptionType
import org.lansaza.lib.editor.module.widget.PresetModuleOptionActionView
import org.lansaza.lib.editor.module.widget.PresetModuleOptionView
import org.lansaza.lib.widget.AdapterDiffer

class PresetModuleOptionAdapter(
    private val moduleOptionCallback: OptionCallback
) : RecyclerView.Adapter<PresetModuleOptionViewHolder>(), AdapterDiffer {

    init {
        // Stable ids let RecyclerView keep rows matched across updates, and getItemId supplies
        // them.
        setHasStableIds(true)
    }

    // Dispatches item changes to the adapter, matching entries by id
    var entries: List<PresetModuleOption> by Delegates.observable(emptyList()) { _, old, new ->
        autoNotify(old, new, { o, n -> o.id == n.id })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetModuleOptionViewHolder {
        // This works because getItemViewType returns type.ordinal: an option whose type has
        // ordinal 2 comes back here as values()[2].
        val widget = when (PresetModuleOptionType.values()[viewType]) {
            PresetModuleOptionType.GLOBAL_SWITCH,
            PresetModuleOptionType.EXPRESSION_SWITCH -> PresetModuleOptionActionView(parent.context)
            else -> PresetModuleOptionView(parent.context)

        }
        widget.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        return PresetModuleOptionViewHolder(widget) {
            moduleOptionCallback.onOptionSelected(it)
        }
    }

    override fun onBindViewHolder(holder: PresetModuleOptionViewHolder, position: Int) =
        holder.bind(entries[position])

    override fun onViewRecycled(holder: PresetModuleOptionViewHolder) {
        // Unbinds the holder before it is handed back for reuse by another row.
        holder.unbind()
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = entries.size

    override fun getItemId(position: Int): Long = entries[position].id.hashCode().toLong()

    override fun getItemViewType(position: Int): Int = entries[position].type.ordinal

    interface OptionCallback {
        fun onOptionSelected(option: PresetModuleOption)
    }
}
