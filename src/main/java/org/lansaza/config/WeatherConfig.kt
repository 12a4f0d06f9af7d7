/*
 * Holds the weather settings: the source, an optional plugin description stored as JSON, the
 * reverse geocoder and up to four saved locations. Parsed locations are cached in a four-slot
 * array. reload empties the whole array, and setLocation clears one slot. Every other value is
 * read from the store on each access. The forecast properties resolve weatherSource first and, for
 * PLUGIN, use the stored plugin, falling back to fixed values when it cannot be read.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.KLog
import org.lansaza.lib.aqi.AqSource
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.options.ReverseGeocoderSource
import org.lansaza.lib.options.LocationOption
import org.lansaza.lib.options.WeatherSource
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.utils.LazyWithArg
import org.lansaza.lib.weather.WeatherPlugin

class WeatherConfig private constructor(c: Context) : CachedConfigProvider(c, true) {

    companion object : LazyWithArg<WeatherConfig, Context>(::WeatherConfig) {
        const val PROVIDER_KEY = "settings_weather_provider"
        const val PLUGIN_KEY = "settings_weather_plugin"
        const val LOCATION_KEY = "settings_location"
        const val GEOCODER_KEY = "settings_reverse_geocoder"

        /**
         * For example, index 2 gives "settings_location2". setLocation builds the same key.
         */
        fun locationKey(index: Int): String {
            return "$LOCATION_KEY$index"
        }
    }

    private var locations: Array<LocationOption?> = arrayOfNulls(4)

    // Read from and written to the stored settings on every access
    var plugin: WeatherPlugin?
        get() {
            return try {
                // Any exception thrown while parsing the stored JSON is logged and turned into
                // null.
                WeatherPlugin.fromJson(getString(PLUGIN_KEY, ""))
            } catch (e: Exception) {
                KLog.warn(logTag(), "Unable to read weather plugin info", e)
                null
            }
        }

        set(value) {
            setString(
                PLUGIN_KEY,
                if (value == null) {
                    ""
                } else {
                    // A null value, or a JSON conversion that returns null, is stored as an empty
                    // string.
                    JsonUtils.toJson(value) ?: ""
                }
            )
        }


    override fun reload() {
        locations = arrayOfNulls(4)
    }

    val aqSource: AqSource
        get() = AqSource.WAQI

    fun getLocation(i: Int): LocationOption {
        var index = i
        // An index at or past the cache size is logged and replaced by 0, so the first location is
        // returned instead.
        if (index >= locations.size) {
            KLog.error(logTag(), "Invalid location index: $index")
            index = 0
        }
        if (locations[index] == null) {
            // If parsing yields null, the slot stays empty. This call then returns the default
            // location, and the next call parses again.
            locations[index] = LocationOption.parse(getString(locationKey(index), ""))
        }
        return locations[index] ?: LocationOption.defaultLocation()
    }

    val reverseGeocoder: ReverseGeocoderSource
        get() {
            return try {
                // An unknown or malformed stored name makes valueOf throw, which selects AUTO.
                ReverseGeocoderSource.valueOf(
                    getString(GEOCODER_KEY, ReverseGeocoderSource.AUTO.toString())
                )
            } catch (e: Exception) {
                ReverseGeocoderSource.AUTO
            }
        }

    val weatherSource: WeatherSource
        get() {
            return try {
                WeatherSource.valueOf(
                    getString(PROVIDER_KEY, WeatherSource.OWM.toString())
                )
            } catch (e: Exception) {
                WeatherSource.OWM
            }
        }

    val hasRainForecast: Boolean
        get() {
            // Each capability property re-reads the source and, for PLUGIN, re-parses the plugin
            // JSON. A missing plugin yields false, 24 hours, "Plugin Error" or "UNKNOWN".
            val source = weatherSource
            return if (source == WeatherSource.PLUGIN) {
                plugin?.hasChanceOfRain() ?: false
            } else {
                source.hasChanceOfRain()
            }
        }
    val hasPrecipitationForecast: Boolean
        get() {
            val source = weatherSource
            return if (source == WeatherSource.PLUGIN) {
                plugin?.hasPrecipitations() ?: false
            } else {
                source.hasPrecipitations()
            }
        }
    val forecastHours: Int
        get() {
            val source = weatherSource
            return if (source == WeatherSource.PLUGIN) {
                plugin?.hourlyStep ?: 24
            } else {
                source.hourlyStep
            }
        }

    val pluginLabel: String
        get() {
            val source = weatherSource
            return if (source == WeatherSource.PLUGIN) {
                plugin?.name ?: "Plugin Error"
            } else {
                source.label(context)
            }
        }

    val pluginId: String
        get() {
            val source = weatherSource
            return if (source == WeatherSource.PLUGIN) {
                plugin?.shortComponentName ?: "UNKNOWN"
            } else {
                source.toString()
            }
        }

    fun setLocation(index: Int, value: String) {
        // Only an index inside the array clears its cached slot, but the store is written for any
        // index.
        if (index in locations.indices) locations[index] = null
        setString("$LOCATION_KEY$index", value)
    }

    fun setProvider(value: WeatherSource) {
        setString(PROVIDER_KEY, value.toString())
    }

    fun setReverseGeocoder(value: ReverseGeocoderSource) {
        setString(GEOCODER_KEY, value.toString())
    }
}
