/*
 * Builds the settings list from the stored weather, theme and notification settings, plus live
 * state from two view models: one update status per location slot, and the provider view model's
 * sourceData. Every status post, sourceData change, row choice, provider verdict and resume calls
 * refreshSettings, and buildSettingsEntries reads the current fields again. Choosing a free
 * provider stores it at once. Any other provider is handed to the provider view model for
 * validation and stored only on success; a failure sets a refusal message on that row and adds the
 * plugin row below it. Opened with the notification extra on a fresh start, the page waits for the
 * first non-empty row list and then opens the notify-mode row.
 */
package org.lansaza.app

import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import org.lansaza.config.ConfigManager
import org.lansaza.config.NotificationSettings
import org.lansaza.config.WeatherConfig
import org.lansaza.lib.appsettings.data.AppSettingsEntry
import org.lansaza.lib.appsettings.data.AppSettingsEntryType
import org.lansaza.lib.appsettings.viewmodel.BaseSettingsViewModel
import org.lansaza.lib.appsettings.viewmodel.WeatherProviderSettingsViewModel
import org.lansaza.lib.appsettings.viewmodel.WeatherSettingsViewModel
import org.lansaza.lib.extensions.toLabel
import org.lansaza.lib.options.Theme
import org.lansaza.lib.options.WeatherSource

/**
 * The app's settings (`org.lansaza.APP_SETTINGS`): the weather locations with their address and
 * weather status, the weather provider, the theme, the notification, and the about page. Opened
 * with [EXTRA_NOTIFICATION] (the notification's remove action), it opens the notification's mode.
 */
class AppSettingsActivity : BaseSettingsActivity() {

    companion object {
        const val EXTRA_NOTIFICATION = "org.lansaza.extra.settings.NOTIFICATION"

        /**
         * The app's own providers; the others come through the weather plugin's subscription, which
         * is validated before they are stored.
         */
        private val FREE_SOURCES = setOf(WeatherSource.OWM, WeatherSource.YAHOO, WeatherSource.YRNO)
    }

    private var weatherViewModel: WeatherSettingsViewModel? = null
    private var providerViewModel: WeatherProviderSettingsViewModel? = null
    /**
     * One slot per location, filled by each status's own index. Statuses must carry an index from
     * 0 to 3, the range the row loop reads.
     */
    private val statuses = arrayOfNulls<WeatherSettingsViewModel.Companion.UpdateStatus>(4)

    /** Why the provider last chosen was refused; shown on the provider's row. */
    private var providerRefusal: String? = null

    override val settingsKey: String
        get() = "app"

    override val layoutResId: Int
        get() = R.layout.k_settings_activity

    override val screenTitle: String
        get() = getString(R.string.settings_app)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar(screenTitle)
        val provider = ViewModelProvider(this)
        // A later status for a slot replaces the earlier one. A null status is skipped but still
        // triggers a refresh.
        weatherViewModel = provider.get(WeatherSettingsViewModel::class.java).also { vm ->
            vm.status.observe(this) { status ->
                status?.let { statuses[it.index] = it }
                refreshSettings()
            }
        }
        // Any change of sourceData refreshes the list, because the provider row's spinner depends
        // on whether it holds a value.
        providerViewModel = provider.get(WeatherProviderSettingsViewModel::class.java).also { vm ->
            vm.sourceData.observe(this) { refreshSettings() }
        }
        // An enum row's choice is stored under the row's key
        adapter.entryClickListener = { entry, value ->
            when (entry.key) {
                // value is the chosen constant's name, so valueOf maps it back. The provider is
                // not stored here but passes through chooseProvider's check.
                WeatherConfig.PROVIDER_KEY -> chooseProvider(WeatherSource.valueOf(value))
                // Theme goes to the app config. Every other enum row on this page is a
                // notification setting, which the else branch stores in NotificationSettings.
                ConfigManager.THEME_KEY -> ConfigManager.get(this).setString(entry.key, value)
                else -> NotificationSettings.get(this).setString(entry.key, value)
            }
            refreshSettings()
        }
        // The savedInstanceState check keeps a recreation from opening the mode chooser a second
        // time.
        if (savedInstanceState == null && intent.getBooleanExtra(EXTRA_NOTIFICATION, false)) {
            // Once the rows are shown
            val entries = provider.get(BaseSettingsViewModel::class.java).entries
            // An object rather than a lambda, so that onChanged can remove itself through this.
            entries.observe(this, object : Observer<List<AppSettingsEntry>> {
                override fun onChanged(value: List<AppSettingsEntry>) {
                    // An empty list has no notify-mode row to open, so the observer keeps waiting.
                    if (value.isEmpty()) return
                    // Removed before invoking, so later rebuilds of the list don't open the
                    // chooser again.
                    entries.removeObserver(this)
                    adapter.invokeEntryByKey(this@AppSettingsActivity, NotificationSettings.PREF_NOTIFY_MODE)
                }
            })
        }
    }

    override fun onResume() {
        super.onResume()
        // The locations may have changed in the picker
        refreshSettings()
        // The statuses it posts reach the observer set in onCreate and refill statuses.
        weatherViewModel?.update(applicationContext)
    }

    private fun chooseProvider(source: WeatherSource) {
        // Clears any earlier refusal, so the row loses its old message as soon as the next choice
        // is made.
        providerRefusal = null
        // Free sources need no check; for example, picking YRNO stores it at once and never shows
        // a refusal.
        if (source in FREE_SOURCES) {
            WeatherConfig.get(this).setProvider(source)
            return
        }
        // The result is handled through runOnUiThread, so the field writes and the refresh happen
        // on the main thread, whatever thread calls back.
        providerViewModel?.validateProvider(applicationContext, source) { result ->
            runOnUiThread {
                // On success the provider is stored. On failure the previously stored provider
                // stays, and the refusal text combines the source's label with the error's
                // localized message.
                result.fold(
                    { WeatherConfig.get(this).setProvider(source) },
                    { providerRefusal = getString(R.string.settings_weather_provider_refused, source.toLabel(this), it.localizedMessage) }
                )
                refreshSettings()
            }
        }
    }

    override suspend fun buildSettingsEntries(): List<AppSettingsEntry> = buildList {
        val weatherConfig = WeatherConfig.get(this@AppSettingsActivity)
        add(AppSettingsEntry.create(type = AppSettingsEntryType.SETTINGS_HEADER) {
            titleRes = R.string.settings_weather
        })
        // Always four slot rows, indexes 0 to 3, shown as 1 to 4 in their titles.
        for (index in 0 until 4) {
            val status = statuses[index]
            add(AppSettingsEntry.create(WeatherConfig.locationKey(index)) {
                titleString = getString(R.string.settings_location_slot, index + 1)
                // Three cases. With no status yet, the row shows the stored location's title, or
                // the automatic text when it has none. After a failed update it shows the address
                // or weather text. Otherwise it shows the location title and the weather result
                // message, each on its own line and only when it isn't null.
                textSuffix = when {
                    status == null -> weatherConfig.getLocation(index).getTitle()
                        ?: getString(R.string.settings_location_automatic)
                    status.hasFailure() -> status.getAddressOrWeatherText(this@AppSettingsActivity)
                    else -> listOfNotNull(
                        status.getLocationTitle(this@AppSettingsActivity),
                        status.weatherUpdateResult?.message
                    ).joinToString("\n")
                }
                // The spinner shows only for a status that reports itself incomplete; a slot with
                // no status shows none.
                isLoading = status?.isIncomplete() == true
                // Opens the picker for this slot; onResume rebuilds the list on return.
                clickCallback = {
                    startActivity(
                        Intent(this@AppSettingsActivity, LocationPickerSettingsActivity::class.java)
                            .putExtra(LocationPickerSettingsActivity.EXTRA_LOCATION_INDEX, index)
                    )
                }
            })
        }
        add(AppSettingsEntry.create(WeatherConfig.PROVIDER_KEY) {
            titleRes = R.string.settings_weather_provider
            value = weatherConfig.weatherSource
            // Null after a free or successful choice, so only a refusal adds text under the
            // provider row.
            textSuffix = providerRefusal
            // The spinner shows whenever sourceData holds any value.
            isLoading = providerViewModel?.sourceData?.value != null
        })
        // The plugin row follows only a refused provider and disappears with the next choice.
        if (providerRefusal != null) {
            add(AppSettingsEntry.create(type = AppSettingsEntryType.SETTINGS_WEATHER_PLUGIN))
        }
        add(AppSettingsEntry.create(type = AppSettingsEntryType.SETTINGS_DIVIDER))
        add(AppSettingsEntry.create(ConfigManager.THEME_KEY) {
            titleRes = R.string.settings_theme
            // Read as a Theme constant, so the row shows the stored choice among the enum's
            // values.
            value = ConfigManager.get(this@AppSettingsActivity).getEnum(ConfigManager.THEME_KEY, Theme::class)
        })
        val notification = NotificationSettings.get(this@AppSettingsActivity)
        add(AppSettingsEntry.create(type = AppSettingsEntryType.SETTINGS_HEADER) {
            titleRes = R.string.settings_notification
        })
        // This is the key that invokeEntryByKey looks up when the page is opened with the
        // notification extra.
        add(AppSettingsEntry.create(NotificationSettings.PREF_NOTIFY_MODE) {
            titleRes = R.string.settings_notify_mode
            value = notification.getNotifyMode()
        })
        add(AppSettingsEntry.create(NotificationSettings.PREF_NOTIFY_VISIBILITY) {
            titleRes = R.string.settings_notify_visibility
            value = notification.notifyVisibility
        })
        add(AppSettingsEntry.create(type = AppSettingsEntryType.SETTINGS_DIVIDER))
        // A row without a key that only opens AppHTMLActivity.
        add(AppSettingsEntry.create {
            titleRes = R.string.settings_about
            clickCallback = { startActivity(Intent(this@AppSettingsActivity, AppHTMLActivity::class.java)) }
        })
    }
}
