/*
 * Wraps one entry view and wires its click and value listeners to actions supplied by the adapter
 * for the entry shown. bind is called for each display and unbind on recycle, which detaches both
 * click listeners and clears the entry.
 */
package org.lansaza.lib.editor.settings.model

import androidx.recyclerview.widget.RecyclerView
import org.lansaza.lib.editor.settings.data.SettingsEntry
import org.lansaza.lib.editor.settings.widget.PresetSettingsEntryView

class PresetSettingsEntryHolder(private val view: PresetSettingsEntryView) :
    RecyclerView.ViewHolder(view) {

    fun bind(
        entry: SettingsEntry,
        primaryClickAction: (SettingsEntry) -> Unit,
        secondaryClickAction: (SettingsEntry) -> Unit,
        valueSetAction: (SettingsEntry, Any?) -> Unit
    ) {
        view.bindEntry(entry)
        // Each listener closes over this entry, so a later bind replaces them with listeners for
        // the new entry.
        view.setOnEntryClickListener { primaryClickAction(entry) }
        view.setOnValueClickListener { secondaryClickAction(entry) }
        // The first callback argument is ignored, and the entry from bind is reported instead.
        view.setValueCallback { _, value -> valueSetAction(entry, value) }
    }

    fun getEntryView(): PresetSettingsEntryView = view

    fun unbind() {
        view.setOnEntryClickListener(null)
        view.setOnValueClickListener(null)
        view.clearEntry()
    }
}
