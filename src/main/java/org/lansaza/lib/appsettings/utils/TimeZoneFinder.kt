/*
 * Resolves a latitude/longitude pair to a java.util.TimeZone by asking remote web services in
 * turn. findTimeZone rounds the coordinates to two decimals and tries each provider in list order.
 * It returns the first zone a provider produces, or the device default if every provider throws.
 * Each provider fills a URL template with a key from its RotatingConfig holder, sends the request
 * through HttpClient with a one-day cache setting, and turns the returned zone ID into a TimeZone.
 */
package org.lansaza.lib.appsettings.utils

import android.content.Context
import com.google.gson.JsonObject
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.isNetworkConnected
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.remoteconfig.RotatingConfig
import org.lansaza.lib.utils.HttpClient
import org.lansaza.lib.utils.JsonUtils
import java.io.IOException
import java.util.Locale
import java.util.TimeZone

object TimeZoneFinder {

    const val TIMEZONE_DB_URL =
        "https://api.timezonedb.com/v2.1/get-time-zone?key=%s&format=json&by=position&lat=%s&lng=%s&fields=zoneName"
    const val GOOGLE_MAPS_URL =
        "https://maps.googleapis.com/maps/api/timezone/json?location=%s,%s&timestamp=%s"

    /**
     * Lazy, so each provider and its key holder are created only when first used.
     */
    val PROVIDER_TIMEZONEDB: TimeZoneProvider by lazy { TimeZoneDBProvider() }
    val PROVIDER_GOOGLE: TimeZoneProvider by lazy { TimeZoneGoogleProvider() }

    /**
     * Find timezone for a [lat]/[lon]
     */
    fun findTimeZone(
        context: Context,
        lat: Double,
        lon: Double,
        providers: List<TimeZoneProvider> = listOf(PROVIDER_TIMEZONEDB, PROVIDER_GOOGLE)
    ): TimeZone {
        require(context.isNetworkConnected) { "Network not available" }
        // Locale.US keeps the decimal separator a dot whatever the device locale, so 45.4642
        // always becomes "45.46".
        val sLat = String.format(Locale.US, "%.2f", lat)
        val sLon = String.format(Locale.US, "%.2f", lon)

        providers.forEach {
            try {
                // forEach is inline, so this return leaves findTimeZone on the first success; any
                // exception only moves on to the next provider.
                return it.query(context, sLat, sLon)
            } catch (e: Exception) {
                KLog.warn(logTag, "Unable to get TZ info from $it")
            }
        }

        // Reached when the list is empty or every provider threw.
        return TimeZone.getDefault()
    }

    /**
     * Base class to implement resolving providers
     */
    abstract class TimeZoneProvider {
        @Throws(IOException::class)
        abstract fun query(context: Context, lat: String, lon: String): TimeZone
    }

    /**
     * TimeZone provider based on the Google Maps TimeZone API
     */
    class TimeZoneGoogleProvider : TimeZoneProvider() {

        /**
         * current() supplies the key sent with each request, and next(true) is called to rotate
         * away from a key the service reports as over its limit.
         */
        private val keysHolder by lazy {
            RotatingConfig.Builder()
                .addGroupWithOffset("google_maps_key_alt", "rnd1", 0, 0)
                .addGroup("google_maps_key_main", "app")
                .build()
        }

        /**
         * Query Google Maps API trying to find a valid key
         */
        @Throws(IOException::class)
        private fun queryGoogleMaps(
            context: Context,
            url: String,
            locale: Locale,
            maxAttempt: Int = 2
        ): JsonObject? {
            // Each attempt either rotates the key and loops on OVER_QUERY_LIMIT, returns the
            // parsed body, or throws at once on a null or empty body. With the default of 2, two
            // over-limit replies in a row end at the throw below.
            repeat(maxAttempt) {
                // With no key available the method returns null, which query treats as a failure.
                val key = keysHolder.current() ?: return null
                val json = HttpClient.newCall(context, url + "&key=$key") {
                    url(url + "&key=${keysHolder.groupId}")
                    acceptLanguage(locale.language)
                    allowCache(false)
                    cacheMinutes(60 * 24)
                }.execute()?.body?.string()

                if (json?.contains("OVER_QUERY_LIMIT") == true) {
                    keysHolder.next(true)
                } else if (!json.isNullOrEmpty()) {
                    return json.let { JsonUtils.fromJson(it, JsonObject::class.java) }
                } else {
                    throw IOException("Invalid response")
                }
            }

            throw IOException("Failed query to: $url")
        }

        /**
         * Query [lat] and [lon] using Google Provider.
         *
         * Return the provider TimeZone on success, throws an [IOException] if it fails
         */
        @Throws(IOException::class)
        override fun query(context: Context, lat: String, lon: String): TimeZone {
            try {
                val locale = Locale.US
                // The timestamp is in seconds; 1700000000123 ms becomes 1700000000.
                val gMapsUri = String.format(
                    locale,
                    GOOGLE_MAPS_URL,
                    lat,
                    lon,
                    System.currentTimeMillis() / 1000
                )

                val json = queryGoogleMaps(context, gMapsUri, locale)
                // Despite its name, this holds the zone ID such as "Europe/Rome", or null when the
                // field is absent.
                val gMapsStatus = json?.get("timeZoneId")?.asString

                if (gMapsStatus != null) {
                    KLog.debug(logTag, "Found zone $gMapsStatus for $lat/$lon")
                    return TimeZone.getTimeZone(gMapsStatus)
                }
                throw IOException("Failed query to: $lat/$lon")
            } catch (e: Exception) {
                KLog.debug(logTag, "Unable to resolve TimeZone", e)
                e.printStackTrace()
                throw IOException("Failed query to: $lat/$lon")
            }
        }
    }

    /**
     * TimeZone provider based on the TimeZoneDB API
     */
    class TimeZoneDBProvider : TimeZoneProvider() {
        private val keysHolder by lazy {
            RotatingConfig.Builder()
                .addGroup("tz_search_timezonedb", "app")
                .build()
        }

        override fun query(context: Context, lat: String, lon: String): TimeZone {
            // The template takes its arguments in the order key, latitude, longitude.
            val uri = String.format(TIMEZONE_DB_URL, keysHolder.current(), lat, lon)
            // Same query with the key group instead of the key, safe to log
            val logUri = String.format(TIMEZONE_DB_URL, keysHolder.groupId, lat, lon)
            val json = HttpClient.newCall(context, uri) {
                url(logUri)
                allowCache(false)
                cacheMinutes(60 * 24)
            }.executeJson() ?: throw IllegalStateException("No results found on TimeZoneDB")

            // A reply is accepted only if status is exactly "OK" and zoneName is present.
            // Otherwise the IllegalArgumentException reaches findTimeZone's catch like any other
            // failure.
            if (!json.has("status") ||
                json.get("status").asString != "OK" ||
                !json.has("zoneName")
            ) {
                throw IllegalArgumentException("Invalid response from server: $json")
            }

            val zoneName = json.get("zoneName").asString
            KLog.debug(logTag, "Got TZ $zoneName for $lat/$lon")
            // TimeZone.getTimeZone returns GMT for an ID it does not recognise, so an unknown zone
            // name does not throw.
            return TimeZone.getTimeZone(zoneName)
        }
    }


}
