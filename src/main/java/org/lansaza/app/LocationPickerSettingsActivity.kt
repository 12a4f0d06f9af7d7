/*
 * Shows a location picker for one of several weather location slots and writes the chosen place
 * into WeatherConfig before closing. Typed text goes through a debounced search into
 * searchResults, and the list is rebuilt by buildSettingsEntries whenever results, errors or the
 * view model's optionData change. Picks either go straight to storeLocation or first pass through
 * saveLocation, where the view model resolves a timezone. Every stored non-null pick is also put
 * first in a JSON history of at most five entries kept in a string preference.
 */
package org.lansaza.app

import android.Manifest
import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import java.util.TimeZone
import org.lansaza.config.ConfigProvider
import org.lansaza.config.PermissionRequests
import org.lansaza.config.WeatherConfig
import org.lansaza.lib.KLog
import org.lansaza.lib.appsettings.data.AppSettingsEntry
import org.lansaza.lib.appsettings.data.AppSettingsEntryType
import org.lansaza.lib.appsettings.utils.PlaceFinder
import org.lansaza.lib.appsettings.viewmodel.LocationPickerSettingsViewModel
import org.lansaza.lib.extensions.isNetworkAvailable
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.options.LocationOption
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.widget.DebouncedEditText

class LocationPickerSettingsActivity : BaseSettingsActivity() {

    companion object {
        const val LOCATION_HISTORY_KEY = "location_history"
        const val EXTRA_LOCATION_INDEX = "kustom.loader.extra.LOCATION_INDEX"
    }

    private var searchResults: List<Pair<String, String>>? = null
    private var viewModel: LocationPickerSettingsViewModel? = null
    /**
     * Runs the place lookup for the debounced search field and feeds the outcome back into the
     * settings list.
     */
    private var searchListener = object : DebouncedEditText.Callback<List<Pair<String, String>>> {

        override fun onSearch(str: String?): List<Pair<String, String>> {
            if (str.isNullOrBlank()) return emptyList()
            val ctx = applicationContext
            // Failures are raised as exceptions whose message is the localized error string;
            // onError then shows th.localizedMessage in the error view.
            require(ctx.isNetworkAvailable) {
                getString(R.string.error_no_network)
            }
            KLog.info(logTag, "Searching locations for pattern: $str")
            val locale = ConfigProvider.get(ctx).locale
            // Asks PlaceFinder for at most five places in the configured locale; each becomes a
            // name and JSON pair so the click handler can rebuild the LocationOption with
            // fromJson.
            return PlaceFinder.findPlaces(
                ctx, str, locale, 5
            ).also { options ->
                check(options.isNotEmpty()) {
                    getString(R.string.error_no_results)
                }
            }.map { item -> item.name!! to JsonUtils.toJson(item) }
        }

        override fun onResult(result: List<Pair<String, String>>) {
            searchResults = result
            findViewById<TextView>(R.id.settings_location_error).visibility = View.GONE
            refreshSettings()
        }

        override fun onError(th: Throwable) {
            // Clearing the results hides the results section, since buildSettingsEntries only adds
            // it for a non-null, non-empty list.
            searchResults = null
            val errMessage = findViewById<TextView>(R.id.settings_location_error)
            errMessage.visibility = View.VISIBLE
            errMessage.text = th.localizedMessage
            refreshSettings()
        }
    }

    override val settingsKey: String
        get() = "locationpicker"

    override val layoutResId: Int
        @LayoutRes
        get() = R.layout.k_location_picker_activity

    override val screenTitle: String
        get() = getString(R.string.settings_location)

    private var locationHistoryPreference by KActivity.StringPreference(LOCATION_HISTORY_KEY)

    /**
     * Values of 4 or more fall back to slot 0, so an extra of 7 gives 0 and 2 gives 2; a missing
     * intent or extra also gives 0.
     */
    private val locationIndex: Int
        get() = intent?.getIntExtra(EXTRA_LOCATION_INDEX, 0)?.takeIf { it < 4 } ?: 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActionBar(getString(R.string.settings_location))

        findViewById<DebouncedEditText>(R.id.settings_location_search)
            .setListener(
                searchListener,
                activityScope()
            )

        viewModel = ViewModelProvider(this).get(LocationPickerSettingsViewModel::class.java).also { vm ->
            vm.optionData.observe(this@LocationPickerSettingsActivity) {
                refreshSettings()
            }
        }

        findViewById<MaterialButton>(R.id.settings_location_gps).apply {
            // The GPS button only appears when editing slot 0.
            visibility = if (locationIndex == 0) View.VISIBLE else View.GONE
            setOnClickListener { onGpsClicked(it) }
        }
    }

    private fun onGpsClicked(it: View) {
        // With permission already granted the slot is stored at once; otherwise storing waits for
        // onRequestPermissionsResult.
        if (PermissionRequests.locationRequest.hasAllPermissions(applicationContext)) {
            storeLocation(null)
        } else {
            requestPermission(PermissionRequests.locationRequest)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Stores only when coarse location was among the requested permissions and every
        // permission of the request is now granted.
        if (Manifest.permission.ACCESS_COARSE_LOCATION in permissions
            && PermissionRequests.locationRequest.hasAllPermissions(this)
        ) {
            storeLocation(null)
        }
    }

    @SuppressLint("MissingPermission")
    override suspend fun buildSettingsEntries(): List<AppSettingsEntry> {
        return buildList {
            // While optionData holds a value, the list is only a loading entry and the results and
            // history sections are left out.
            viewModel?.optionData?.value?.let {
                add(AppSettingsEntry.create {
                    titleRes = R.string.action_saving
                    textPrefixRes = R.string.settings_timezone_searching
                    isLoading = true
                })
                return@buildList
            }
            searchResults?.let { results ->
                if (results.isNotEmpty()) {
                    add(AppSettingsEntry.create(type = AppSettingsEntryType.SETTINGS_DIVIDER))
                    add(AppSettingsEntry.create(type = AppSettingsEntryType.SETTINGS_HEADER) {
                        titleRes = R.string.settings_location_results
                    })
                    results.map { item ->
                        AppSettingsEntry.create {
                            titleString = item.first
                            entryEnabled = true
                            clickCallback = {
                                val locationOption = LocationOption.fromJson(item.second)
                                when (locationIndex) {
                                    // Slot 0 stores the search result as returned; other slots
                                    // first have the timezone resolved through saveLocation.
                                    0 -> storeLocation(locationOption)
                                    else -> saveLocation(locationOption)
                                }
                            }
                        }
                    }.also { addAll(it) }
                }
            }
            add(AppSettingsEntry.create(type = AppSettingsEntryType.SETTINGS_DIVIDER))
            add(AppSettingsEntry.create(type = AppSettingsEntryType.SETTINGS_HEADER) {
                titleRes = R.string.settings_location_history
            })
            getSavedLocations().map { option ->
                AppSettingsEntry.create {
                    titleString = option.name.orEmpty()
                    clickCallback = {
                        // Locations without a known timezone get it resolved before being stored
                        if (option.timezoneId == TimeZone.getDefault().id || option.timezoneId.isEmpty()) {
                            saveLocation(option)
                        } else {
                            storeLocation(option)
                        }
                    }
                }
            }.also { addAll(it) }
        }
    }

    /**
     * Rebuilds the option with a resolved timezone id, or the device default id when computeTZ
     * fails, turns automatic timezone off and stores it, which also closes the screen.
     */
    private fun saveLocation(option: LocationOption) {
        viewModel?.let { vm ->
            vm.computeTZ(applicationContext, option) { result ->
                result.exceptionOrNull()?.let {
                    KLog.warn(logTag, "Unable to get TZ, using default", it)
                }
                LocationOption.create(
                    option.name!!,
                    option.latitude,
                    option.longitude,
                    result.getOrNull()?.id ?: TimeZone.getDefault().id
                ).also {
                    it.setAutoTimezone(false)
                    storeLocation(it)
                }
            }
        }
        // Called right after computeTZ is invoked, without waiting for its callback.
        refreshSettings()
    }

    /**
     * Starts from the saved history and, when it holds fewer than five entries, appends the
     * non-empty locations of slots 1 to 3. Two history entries plus three configured slots give
     * five items, and four plus three give seven, cut to five.
     */
    private fun getSavedLocations() = buildList<LocationOption> {
        addAll(JsonUtils.listFromJson(locationHistoryPreference, LocationOption::class.java))
        // Fill up with the locations currently configured
        if (size < 5) {
            (1 until 4).map {
                WeatherConfig.get(this@LocationPickerSettingsActivity).getLocation(it).takeUnless { o -> o.isEmpty() }
            }
                .mapNotNullTo(this) { it }
        }
    }.take(5).toTypedArray()

    private fun storeLocation(value: LocationOption?) {
        // A null value writes an empty string to the slot and leaves the history unchanged.
        WeatherConfig.get(applicationContext).setLocation(locationIndex, value?.let { JsonUtils.toJson(it) } ?: "")
        value?.let {
            getSavedLocations().toMutableList().apply {
                // The new pick goes in front, so with five entries already present the sixth and
                // oldest one is dropped by saveLocationHistory.
                add(0, it)
                saveLocationHistory(toTypedArray())
            }
        }
        finish()
    }

    private fun saveLocationHistory(options: Array<LocationOption>) {
        // Caps the stored history at five entries, keeping the first ones of the array.
        locationHistoryPreference = JsonUtils.toJson(options.take(5))
    }
}
