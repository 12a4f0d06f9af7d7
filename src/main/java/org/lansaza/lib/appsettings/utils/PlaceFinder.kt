/*
 * Turns a free-text place query into a list of LocationOption values by asking several geocoding
 * services in turn and keeping the first non-empty answer. The Komoot and Nominatim providers
 * share findFromGeoJsonUri, which fetches GeoJSON through HttpClient with a one-day cache, keeps
 * only cities, towns and administrative areas, and converts each feature with parseFeature. The
 * Here and Google providers read their own JSON shapes, and their API keys come from a lazily
 * built RotatingConfig. If no provider gives results, findPlaces rethrows the last exception it
 * caught, or returns an empty list when nothing threw.
 */
package org.lansaza.lib.appsettings.utils

import android.content.Context
import android.net.Uri
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.appendIf
import org.lansaza.lib.extensions.isNetworkAvailable
import org.lansaza.lib.options.LocationOption
import org.lansaza.lib.remoteconfig.RotatingConfig
import org.lansaza.lib.utils.HttpClient
import org.lansaza.lib.utils.optJsonObject
import org.lansaza.lib.utils.optString

object PlaceFinder {

    /**
     * Throws IllegalArgumentException when the body is missing or has no features array. The limit
     * is applied only after filtering and removing duplicate titles, so with 20 fetched features
     * and a limit of 5, at most five distinct titles are returned.
     */
    private fun findFromGeoJsonUri(
        context: Context,
        uri: String,
        locale: Locale,
        limit: Int
    ): List<LocationOption> {
        val response = HttpClient
            .httpCall(context, uri) {
                language(locale.language)
                forceRefresh(false)
                // 24 * 60 is 1440 minutes, so a cached response for the same URL and language can
                // be reused for one day.
                expireMinutes(24 * 60)
            }
            .forceJson()
        if (response == null || !response.has("features")) {
            throw IllegalArgumentException("Response empty or not valid")
        }

        //
        // Keeps only features whose osm_value (or type) is a city, a town
        // or an administrative area, without duplicates.
        val location = response
            .getAsJsonArray("features")
            .filter {
                val properties = it.optJsonObject("properties")
                // The type property is read only when osm_value yields null, so osm_value wins
                // whenever both are present.
                val osmValue = properties?.optString("osm_value") ?:
                    properties?.optString("type")
                osmValue == "city" || osmValue == "town" || osmValue == "administrative"
            }
            .map { parseFeature(it) }
            .distinctBy { it.title }
            .take(limit)

        return location
    }

    /**
     * Each provider is created on first use and then reused for every later call. These are the
     * instances that make up the default provider order in findPlaces.
     */
    val providerKomoot by lazy { KomootProvider() }
    val providerNominatim by lazy { NominatimProvider() }
    val providerHere by lazy { PlaceProviderHere() }
    val providerGoogle by lazy { PlaceProviderGoogle() }

    /**
     * Perform a query to the different data providers and return a list of possible locations
     * in a given language with a maximum of results.
     */
    @JvmOverloads
    fun findPlaces(
        context: Context,
        query: String,
        locale: Locale = Locale.getDefault(),
        limit: Int = 5,
        providers: List<PlaceProvider> = listOf(
            providerKomoot,
            providerNominatim,
            providerHere,
            providerGoogle)
    ): List<LocationOption> {
        // Fails fast with IllegalArgumentException before any provider is contacted.
        require(context.isNetworkAvailable()) { "Network not available" } // Initial check for network availability

        var latestException: Exception? = null
        providers.forEach {
            try {
                val result = it.search(context, query, locale, limit)
                if (result.isNotEmpty()) {
                    // Because forEach is inline, this return leaves findPlaces itself, so later
                    // providers are never queried once one gives results.
                    return result
                }
            } catch (e: Exception) {
                // Only the most recent failure is kept for rethrowing, and earlier ones survive
                // only in the log. A provider that returns an empty list does not clear a failure
                // from an earlier provider.
                latestException = e
                KLog.warn(logTag, "Unable to use fetch location with provider: $it", e)
            }
        }
        latestException?.let { throw it }
        return emptyList()
    }

    /**
     * Any missing geometry, coordinates or name throws here, and findPlaces catches that as a
     * provider failure.
     */
    private fun parseFeature(feature: JsonElement): LocationOption {
        // GeoJSON is encoded as (long, lat)
        val coordinates = feature.asJsonObject
            .getAsJsonObject("geometry")
            .getAsJsonArray("coordinates")
            .map { it.asDouble }

        val properties = feature.asJsonObject.getAsJsonObject("properties")
        // The title comes from display_name if present. Otherwise it is name plus ", state" and ",
        // country" when those are non-empty, for example "Lyon", "Rhône", "France" gives "Lyon,
        // Rhône, France". The result is split into lines, each line is trimmed, lines that parse
        // as numbers are dropped, and at most three lines are kept.
        val title = (properties.optString("display_name") ?:
            StringBuilder()
                .append(properties.get("name").asString)
                .appendIf(
                    !properties.optString("state").isNullOrEmpty(),
                    ", ${properties.optString("state")}"
                )
                .appendIf(
                    !properties.optString("country").isNullOrEmpty(),
                    ", ${properties.optString("country")}"
                )
                .toString())
            .split("\n")
            .map { it.trim() }
            .filter { it.toDoubleOrNull() == null }
            .take(3)
            .joinToString(separator = "\n")
        // GeoJSON lists longitude first, so index 1 is passed as latitude and index 0 as
        // longitude.
        return LocationOption.create(title, coordinates[1], coordinates[0], "")
    }

    /**
     * Description of a provider that can perform a search and return a list of locations
     */
    interface PlaceProvider {
        fun search(
            context: Context,
            query: String,
            locale: Locale,
            limit: Int
        ): List<LocationOption>
    }

    /**
     * Implements Komoot Place Search service
     */
    class KomootProvider : PlaceProvider {
        override fun search(context: Context, query: String, locale: Locale, limit: Int): List<LocationOption> {
            // An unsupported language throws here, and findPlaces logs it and moves on to the next
            // provider.
            require(SUPPORTED_LANGUAGES.contains(locale.language)) { "Language ${locale.language} not supported, supported: $SUPPORTED_LANGUAGES" }

            // The template has only two placeholders, so the request always asks for 20 features
            // and the limit is enforced later in findFromGeoJsonUri.
            val url = String.format(URL_TEMPLATE, Uri.encode(query), Uri.encode(locale.language), limit)
            return PlaceFinder.findFromGeoJsonUri(context, url, locale, limit)
        }

        companion object {
            private val SUPPORTED_LANGUAGES = listOf("en", "fr", "de", "it")
            private const val URL_TEMPLATE = "https://photon.komoot.io/api/?q=%s&lang=%s&limit=20"
        }
    }

    /**
     * Implements Nominatim Place Search service
     */
    class NominatimProvider : PlaceProvider {
        override fun search(context: Context, query: String, locale: Locale, limit: Int): List<LocationOption> {
            // Nominatim takes the query as a path segment and the language as accept-language,
            // with a fixed request size of 20 features.
            val url = String.format(URL_TEMPLATE, Uri.encode(query), Uri.encode(locale.language), limit)
            return PlaceFinder.findFromGeoJsonUri(context, url, locale, limit)
        }

        companion object {
            private const val URL_TEMPLATE =
                "https://nominatim.openstreetmap.org/search/%s?format=geojson&limit=20&accept-language=%s"
        }
    }

    /**
     * Implements Here API Place Search service
     */
    class PlaceProviderHere : PlaceProvider {
        /**
         * The key configuration is built on the first search, not when the provider is created.
         */
        private val keysHolder by lazy {
            RotatingConfig.Builder()
                .addGroup("here_maps_key_main", "app")
                .build()
        }
        override fun search(
            context: Context,
            query: String,
            locale: Locale,
            limit: Int
        ): List<LocationOption> {
            // The key current at call time is URL-encoded into the apiKey parameter.
            val url = String.format(URL_TEMPLATE, Uri.encode(query), Uri.encode(locale.language), Uri.encode(keysHolder.current()))
            val response = HttpClient.httpCall(context, url) {
                language(locale.language)
                forceRefresh(false)
                expireMinutes(24 * 60)
            }.forceJson()

            // A response without an items array gives an empty list. An item that is not a JSON
            // object, or that lacks position or address.label, throws, and findPlaces treats this
            // as a provider failure. The limit does not cap this list.
            return response
                ?.getAsJsonArray("items")
                ?.map { it as JsonObject }
                ?.map {
                    val position = it.getAsJsonObject("position")
                    val address = it.getAsJsonObject("address")
                    val name = address.get("label").asString
                    val lat = position.get("lat").asDouble
                    val lng = position.get("lng").asDouble
                    LocationOption.create(name, lat, lng, "")
                }
                ?: emptyList()
        }

        companion object {
            private const val URL_TEMPLATE =
                "https://geocode.search.hereapi.com/v1/geocode?q=%s&lang=%s&apiKey=%s"
        }
    }

    /**
     * Implements Google API Place Search service
     */
    class PlaceProviderGoogle : PlaceProvider {
        private val keysHolder by lazy {
            // Two key groups are registered, and current() supplies the key used for each request.
            RotatingConfig.Builder()
                .addGroupWithOffset("google_maps_key_alt", "rnd1", 0, 0)
                .addGroup("google_maps_key_main", "app")
                .build()
        }
        override fun search(
            context: Context,
            query: String,
            locale: Locale,
            limit: Int
        ): List<LocationOption> {
            val url = String.format(URL_TEMPLATE, Uri.encode(query), Uri.encode(locale.language), Uri.encode(keysHolder.current()))
            val response = HttpClient.httpCall(context, url) {
                language(locale.language)
                forceRefresh(false)
                expireMinutes(24 * 60)
            }.forceJson()

            // Uses the place's short name field rather than a formatted address, and missing
            // geometry.location values throw. A response without a results array gives an empty
            // list.
            return response
                ?.getAsJsonArray("results")
                ?.map { it as JsonObject }
                ?.map {
                    val location = it.getAsJsonObject("geometry").getAsJsonObject("location")
                    val name = it.get("name").asString
                    val lat = location.get("lat").asDouble
                    val lng = location.get("lng").asDouble
                    LocationOption.create(name, lat, lng, "")
                }
                ?: emptyList()
        }

        companion object {
            private const val URL_TEMPLATE =
                "https://maps.googleapis.com/maps/api/place/textsearch/json?query=%s&sensor=false&language=%s&inputtype=textquery&type=locality&key=%s"
        }
    }
}
