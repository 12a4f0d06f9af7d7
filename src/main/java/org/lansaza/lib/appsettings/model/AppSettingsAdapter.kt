/*
 * Drives a RecyclerView of settings rows. Assigning a new list to entries diffs it against the old
 * list and dispatches the changes. Each row's view type is its entry type's ordinal, which
 * onCreateViewHolder maps back to a layout and holder. Each holder gets a default callback built
 * here, and invokeEntryByKey runs the same entry-or-default callback choice without a tap.
 */
package org.lansaza.lib.appsettings.model

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.button.MaterialButton

import kotlin.properties.Delegates

import org.lansaza.app.resources.R
import org.lansaza.config.BuildEnv
import org.lansaza.lib.appsettings.data.AppSettingsEntry
import org.lansaza.lib.appsettings.data.AppSettingsEntryType
import org.lansaza.lib.dialogs.SettingsDialogs
import org.lansaza.lib.widget.AdapterDiffer
import org.lansaza.lib.widget.IconListItem

class AppSettingsAdapter : RecyclerView.Adapter<AppSettingsViewHolder>(), AdapterDiffer {
    // Entries are considered the same item when their title resource matches
    var entries: List<AppSettingsEntry> by Delegates.observable(emptyList()) { _, old, new ->
        diffAndDispatch(this, old, new, { o, n -> o.titleRes == n.titleRes })
    }

    /**
     * Backing field for entryClickListener; while it is null, the default callbacks report
     * nothing.
     */
    private var clickListener: ((AppSettingsEntry, String) -> Unit)? = null

    /**
     * Sets the callback when there is a change for a given entry. If a callback is already
     * declared in the [AppSettingsEntry] itself, that will be used instead
     */
    var entryClickListener: ((AppSettingsEntry, String) -> Unit)?
        get() = clickListener
        set(value) { clickListener = value }

    private fun createDefaultEntryCallback(context: Context): (AppSettingsEntry) -> Unit = { entry ->

        if (entry.type == AppSettingsEntryType.SETTINGS_SWITCH) {
            // A switch reports the opposite state as a string: a current value of true sends "",
            // and false, null or a non-Boolean sends "true".
            entryClickListener?.invoke(entry, if ((entry.value as? Boolean) == true) "" else "true")
        } else if (entry.value is Enum<*>) {
            // An enum value opens a choice dialog, and the listener is called only once a
            // selection arrives; entries of any other kind get no default action.
            SettingsDialogs.showEnumDialog(context, entry.titleRes, value = entry.value as Enum<*>) { selected ->
                entryClickListener?.invoke(entry, selected)
            }
        }
    }

    /**
     * Opens weather extension's page in store
     */
    private fun openWeatherPluginStore(view: View) {
        BuildEnv.openStoreUri(view.context, "org.lansaza.weather")
    }

    /**
     * Only the first entry with a matching key is used, and an unknown key does nothing. The
     * entry's own clickCallback takes priority over the default.
     */
    fun invokeEntryByKey(context: Context, key: String) {
        entries.firstOrNull { it.key == key }?.let { entry ->
            entry.clickCallback
                ?.invoke(entry)
                ?: createDefaultEntryCallback(context).invoke(entry)
        }
    }

    override fun onBindViewHolder(holder: AppSettingsViewHolder, position: Int) {
        val entry = entries[position]
        // A fresh default callback is built on every bind and captures this holder's context, so
        // any dialog opens in that view's context.
        holder.bind(entry, createDefaultEntryCallback(holder.itemView.context))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppSettingsViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // viewType comes from getItemViewType as an ordinal, so indexing values() recovers the
        // entry type. Any type not listed here falls to the option row layout. Views are inflated
        // unattached because the RecyclerView attaches them itself.
        return when (AppSettingsEntryType.values()[viewType]) {
            AppSettingsEntryType.SETTINGS_HEADER -> HeaderViewHolder(
                layoutInflater.inflate(
                    R.layout.k_settings_activity_header,
                    parent,
                    false
                ) as TextView
            )
            AppSettingsEntryType.SETTINGS_DIVIDER -> SimpleViewHolder(
                layoutInflater.inflate(
                    R.layout.k_settings_activity_divider,
                    parent,
                    false
                )
            )
            AppSettingsEntryType.SETTINGS_VERSION_INFO -> AppInfoViewHolder(
                layoutInflater.inflate(
                    R.layout.k_settings_activity_app_info,
                    parent,
                    false
                )
            )
            AppSettingsEntryType.SETTINGS_WEATHER_PLUGIN -> SimpleViewHolder(
                layoutInflater.inflate(
                    R.layout.k_settings_activity_weather_plugin_install,
                    parent,
                    false
                ).apply {
                    // The install button's listener is set once when the holder is created, since
                    // this row has no per-entry data to bind.
                    findViewById<MaterialButton>(R.id.settings_weather_plugin_install)
                        .setOnClickListener { button -> openWeatherPluginStore(button) }
                }
            )
            else -> EntryViewHolder(
                layoutInflater.inflate(
                    R.layout.k_settings_activity_option,
                    parent,
                    false
                ) as IconListItem,
                AppSettingsEntryType.values()[viewType]
            )
        }
    }

    /**
     * The holder is unbound before the base class handles recycling.
     */
    override fun onViewRecycled(holder: AppSettingsViewHolder) = holder.unbind().also {
        super.onViewRecycled(holder)
    }

    override fun getItemCount(): Int = entries.size

    override fun getItemViewType(position: Int): Int = entries[position].type.ordinal
}
