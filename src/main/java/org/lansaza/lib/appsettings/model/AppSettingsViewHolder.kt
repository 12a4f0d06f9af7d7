/*
 * Binds settings entries to RecyclerView rows. Each holder subclass fills its own kind of view in
 * bind, and unbind releases what bind attached. Headers show only a title, the version row builds
 * its text from package info, and option rows show title, text, icon, loading and checked state. A
 * click runs the entry's own callback or the default that the adapter passes to bind.
 */
package org.lansaza.lib.appsettings.model

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.lansaza.lib.appsettings.data.AppSettingsEntry
import org.lansaza.lib.appsettings.data.AppSettingsEntryType
import org.lansaza.lib.widget.IconListItem

/**
 * A row of the settings list; [bind] gets the callback that a click runs when the entry has none.
 */
abstract class AppSettingsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Empty by default, for rows that have nothing to fill per entry.
     */
    open fun bind(entry: AppSettingsEntry, defaultCallback: (AppSettingsEntry) -> Unit) {}
    open fun unbind() {}
}

/**
 * A divider, or a row whose views are set up once when inflated.
 */
class SimpleViewHolder(view: View) : AppSettingsViewHolder(view)

class HeaderViewHolder(private val view: TextView) : AppSettingsViewHolder(view) {
    override fun bind(entry: AppSettingsEntry, defaultCallback: (AppSettingsEntry) -> Unit) {
        view.text = entry.getTitle(view.context)
    }
}

/**
 * The app's name and version.
 */
class AppInfoViewHolder(view: View) : AppSettingsViewHolder(view) {
    override fun bind(entry: AppSettingsEntry, defaultCallback: (AppSettingsEntry) -> Unit) {
        val context = itemView.context
        // Read from the installed package with no flags; the name in front comes from the
        // application label.
        val version = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        (itemView as TextView).text = "${context.applicationInfo.loadLabel(context.packageManager)} $version"
    }
}

/**
 * An option: switches show their Boolean value and radio entries their checked state.
 */
class EntryViewHolder(private val view: IconListItem, private val type: AppSettingsEntryType) :
    AppSettingsViewHolder(view) {

    override fun bind(entry: AppSettingsEntry, defaultCallback: (AppSettingsEntry) -> Unit) {
        view.setTitle(entry.getTitle(view.context))
        view.setText(entry.getDisplayText(view.context))
        // When hideLeftControlIcon is set, null is passed instead of the icon resource.
        view.setIcon(entry.iconDrawableRes.takeUnless { entry.hideLeftControlIcon })
        view.setLoading(entry.isLoading)
        // A switch is checked only when the value is exactly true, so a null or non-Boolean value
        // shows as off. Radio rows show their checked flag, and all other rows pass null.
        view.setChecked(
            when {
                type == AppSettingsEntryType.SETTINGS_SWITCH -> entry.value == true
                entry.isRadioButton -> entry.isRadioButtonChecked
                else -> null
            }
        )
        view.isEnabled = entry.entryEnabled
        // The callback is chosen when the click happens, so an entry's own clickCallback takes
        // precedence over the default.
        view.setOnClickListener { (entry.clickCallback ?: defaultCallback).invoke(entry) }
    }

    override fun unbind() {
        // Drops the listener so that a recycled row keeps no reference to its old entry.
        view.setOnClickListener(null)
    }
}
