/*
 * Feeds a list of settings entries into a RecyclerView, picking an entry view class from each
 * entry's setting type and forwarding clicks and value edits to a SettingsCallback. Assigning a
 * new list to entries diffs it against the old one, matching rows by entry key, so callers replace
 * the whole list rather than change it in place. The view type is the ordinal of the setting type,
 * which onCreateViewHolder turns back into the enum to choose a view. Stable ids come from the
 * key's hash, and holders are bound when shown and unbound when recycled.
 */
package org.lansaza.lib.editor.settings.model

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlin.properties.Delegates
import org.lansaza.lib.editor.settings.data.SettingsEntry
import org.lansaza.lib.editor.settings.widget.PresetSettingsColorEntryView
import org.lansaza.lib.editor.settings.widget.PresetSettingsEntryView
import org.lansaza.lib.editor.settings.widget.PresetSettingsFontEntryView
import org.lansaza.lib.editor.settings.widget.PresetSettingsItemEntryView
import org.lansaza.lib.editor.settings.widget.PresetSettingsNumberEntryView
import org.lansaza.lib.editor.settings.widget.PresetSettingsOptionEntryView
import org.lansaza.lib.render.spec.model.ModuleSettingType
import org.lansaza.lib.widget.AdapterDiffer

class PresetSettingsAdapter(private val settingsCallback: SettingsCallback) :
    RecyclerView.Adapter<PresetSettingsEntryHolder>(), AdapterDiffer {

    // Every new list is diffed against the previous one and changes are dispatched to the adapter
    var entries: List<SettingsEntry> by Delegates.observable(listOf()) { _, oldValue, newValue ->
        diffAndNotify(
            this, oldValue, newValue,
            areItemsTheSame = { o, n -> o.key() == n.key() },
            getChangePayload = { o, n -> o.diffPayload(n) }
        )
    }

    /**
     * Stable ids let RecyclerView match rows across updates by id, and getItemId hashes the same
     * key that areItemsTheSame compares.
     */
    init {
        setHasStableIds(true)
    }

    override fun onBindViewHolder(holder: PresetSettingsEntryHolder, position: Int) {
        // Each action receives the entry the holder was bound with, so clicks report that entry
        // rather than whatever now sits at this position.
        holder.bind(entries[position],
            primaryClickAction = { entry ->
                // On primary click, if type is internal module list, then call special callback
                when (entry.type()) {
                    // Module-list entries open a nested list by key instead of going through the
                    // generic primary click.
                    ModuleSettingType.INTERNAL_MODULE_LIST -> settingsCallback.onOpenModuleList(entry.key())
                    else -> settingsCallback.onPrimaryClick(entry)
                }
            },
            secondaryClickAction = { settingsCallback.onSecondaryClick(it) },
            valueSetAction = { entry, value -> settingsCallback.onValueSet(entry, value) })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PresetSettingsEntryHolder {
        // viewType is the ordinal from getItemViewType, so values()[viewType] recovers the setting
        // type; a NUMBER entry yields a number entry view, and types without their own view fall
        // back to the option view.
        val entryView: PresetSettingsEntryView = when (ModuleSettingType.values()[viewType]) {
            ModuleSettingType.INTERNAL_MODULE_LIST -> PresetSettingsItemEntryView(parent.context)
            ModuleSettingType.NUMBER -> PresetSettingsNumberEntryView(parent.context)
            ModuleSettingType.COLOR -> PresetSettingsColorEntryView(parent.context)
            ModuleSettingType.OPTION -> PresetSettingsOptionEntryView(parent.context)
            ModuleSettingType.URI_FONT -> PresetSettingsFontEntryView(parent.context)
            else -> PresetSettingsOptionEntryView(parent.context)
        }
        // Rows fill the list's width and take the height of their content.
        entryView.layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
        )
        return PresetSettingsEntryHolder(entryView)
    }

    override fun getItemCount(): Int {
        return entries.size
    }

    override fun onViewRecycled(holder: PresetSettingsEntryHolder) {
        // Clears the click listeners and the entry before the holder goes back to the pool.
        holder.unbind()
        super.onViewRecycled(holder)
    }

    override fun getItemViewType(position: Int): Int {
        return entries[position].type().ordinal
    }

    override fun getItemId(position: Int): Long {
        // Entries with equal keys get equal ids, in line with the key-based diff.
        return entries[position].key().hashCode().toLong()
    }

    interface SettingsCallback {
        fun onValueSet(entry: SettingsEntry, value: Any?)
        fun onPrimaryClick(entry: SettingsEntry)
        fun onSecondaryClick(entry: SettingsEntry)
        /**
         * Called only for INTERNAL_MODULE_LIST entries, with that entry's key.
         */
        fun onOpenModuleList(key: String)
    }
}
