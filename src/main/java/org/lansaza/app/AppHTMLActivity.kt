/*
 * Shows a single settings row whose text is the about page's HTML, loaded from assets by a view
 * model. Until the view model posts the parsed text, buildSettingsEntries returns no rows. Each
 * posted value is stored in html and followed by refreshSettings, so the row appears once loading
 * is done.
 */
package org.lansaza.app

import android.os.Bundle
import android.text.Spanned
import androidx.lifecycle.ViewModelProvider
import org.lansaza.lib.appsettings.data.AppSettingsEntry
import org.lansaza.lib.appsettings.viewmodel.AppHTMLViewModel

/**
 * A page of the settings that shows the HTML asset [ASSET] (the about page) as its one row.
 */
class AppHTMLActivity : BaseSettingsActivity() {

    companion object {
        const val ASSET = "about.html"
    }

    /**
     * Null until the view model's first post; the only state buildSettingsEntries reads.
     */
    private var html: Spanned? = null

    override val settingsKey: String
        get() = "about"

    override val layoutResId: Int
        get() = R.layout.k_settings_activity

    override val screenTitle: String
        get() = getString(R.string.settings_about)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar(screenTitle)
        ViewModelProvider(this).get(AppHTMLViewModel::class.java).also { vm ->
            vm.html.observe(this) {
                html = it
                // The value is stored before refreshSettings is called, so a rebuild sees the new
                // text.
                refreshSettings()
            }
            // Runs on every onCreate, after the observer is registered, so a recreated page
            // requests the asset again.
            vm.loadFromAssets(applicationContext, ASSET)
        }
    }

    override suspend fun buildSettingsEntries(): List<AppSettingsEntry> =
        listOfNotNull(html?.let { AppSettingsEntry.create { textSuffix = it } })
}
