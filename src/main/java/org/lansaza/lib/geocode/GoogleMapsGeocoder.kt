/*
 * Turns street addresses into coordinates and coordinates into Android Address objects using the
 * Google Maps geocoding web service. Both public entry points build a formatted URL and pass it to
 * queryUri. queryUri takes an API key from the rotation that loadRemoteConfig supplies, appends it
 * and retries after a quota-limit reply. The JSON results go through parseAddress, which fills
 * Address fields from the address_components array. The rotation is cached in object-level state
 * and rebuilt when remote config reports a newer update time, and every failure is logged and
 * returned as null.
 */
package org.lansaza.lib.geocode

import android.content.Context
import android.location.Address
import android.net.Uri
import com.google.gson.JsonObject
import org.apache.commons.lang3.StringUtils
import org.lansaza.lib.extensions.tag
import org.lansaza.lib.KLog
import org.lansaza.lib.remoteconfig.RemoteConfigHelper
import org.lansaza.lib.remoteconfig.RotatingConfig
import org.lansaza.lib.utils.HttpClient
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.EventBuilder
import java.io.IOException
import java.util.Locale

/**
 * Wrap to obtain address from coordinates and vice versa
 */
object GoogleMapsGeocoder {

    private val baseUrl = "https://maps.googleapis.com/maps/api"
    /**
     * The two %s slots take latitude and longitude; reverseGeocode formats them with Locale.US so
     * decimals always use a dot, e.g. 51.5 and -0.12 give latlng=51.5,-0.12.
     */
    private val reverseGeocodeUrl = "$baseUrl/geocode/json?latlng=%s,%s"
    private val geocodeAddressUrl = "$baseUrl/geocode/json?address=%s&ka"

    /**
     * The rotation cached by loadRemoteConfig; remoteConfigTime holds the remote config update
     * time it was built from, so a newer update forces a rebuild.
     */
    private var remoteConfig: RotatingConfig? = null
    private var remoteConfigTime: Long = 0

    @Throws(IOException::class)
    private fun queryUri(context: Context, url: String, locale: Locale, retries: Int = 2): JsonObject? {
        // Each pass needs a response; with the default retries of 2, one quota-limit reply is
        // absorbed, and a second one ends in the IOException after the loop.
        for (i in 0 until retries) {
            // With no current key the query stops and returns null rather than calling the service
            // without one.
            if (loadRemoteConfig().current() == null) {
                return null
            }
            val result = HttpClient.httpCall(context, url + "&key=" + loadRemoteConfig().current()) {
                this.setUrl(url + "&key=" + loadRemoteConfig().groupId)
                this.setLanguage(locale.language)
                this.setCache(false)
                this.setTimeout(60)
            }.execute()
            // A missing response just moves on to the next attempt
            if (result != null) {
                val bodyString = result.body?.string()
                if (bodyString?.contains("OVER_QUERY_LIMIT") == true) {
                    // A quota-limit body calls next(true) on the rotation and lets the loop run
                    // again instead of returning.
                    loadRemoteConfig().next(true)
                } else if (bodyString.isNullOrEmpty()) {
                    // An empty body throws at once, so it ends the retries instead of using
                    // another pass.
                    throw IOException("Invalid response")
                } else  {
                    return JsonUtils.fromJson(bodyString, JsonObject::class.java)
                }
            }
        }
        // Reached only when every pass got no response or a quota-limit body.
        throw IOException("Failed query to: $url")
    }

    @Synchronized
    private fun loadRemoteConfig(): RotatingConfig {
        // If the stored time is older than the remote config's last update, the rotation is
        // rebuilt; otherwise the cached instance is reused.
        val now = RemoteConfigHelper.getLastUpdateTime()
        if (remoteConfig == null || (now > remoteConfigTime)) {
            // The alt group is added first, with offset arguments 0 and 0, and the main group
            // after it.
            remoteConfig = RotatingConfig.Builder()
                    .addGroupWithOffset("google_maps_key_alt", "rnd1", 0, 0)
                    .addGroup("google_maps_key_main", "app")
                    .build()
            remoteConfigTime = now
        }
        // Never null here, because the branch above assigns it whenever it was null.
        return remoteConfig!!
    }

    /**
     * Resolve geo address
     */
    @JvmStatic
    fun geocodeAddress(context: Context, address: String, locale: Locale): List<Address>? {
        // Uri.encode escapes spaces and reserved characters so the whole address stays one query
        // parameter.
        val targetUrl = String.format(Locale.US , geocodeAddressUrl, Uri.encode(address))
        try {
            val result = queryUri(context, targetUrl, locale)
            // An empty results array is treated like a missing one, so every failed lookup reaches
            // the IllegalArgumentException, which the catch logs before null is returned.
            val results = result?.getAsJsonArray("results")?.takeIf { it.size() > 0 }

            // Every result is parsed, and the service's order is kept in the returned list.
            return results?.map {
                parseAddress(it.asJsonObject, locale)
            }
                    ?: throw IllegalArgumentException("Unable to resolve address")
        } catch (e: Exception) {
            KLog.error(tag(), "Unable to resolve location from Google Maps API", e)
        }
        return null
    }

    /**
     * Reverse geocode: get from coordinate data to addressDataSource based on remote geo location API
     */
    @JvmStatic
    fun reverseGeocode(context: Context, latitude: Double, longitude: Double, locale: Locale): Address? {
        val targetUrl = String.format(Locale.US, reverseGeocodeUrl, latitude, longitude)
        try {
            val result = queryUri(context, targetUrl, locale)
            val results = result?.getAsJsonArray("results")?.takeIf { it.size() > 0 }
            // Only the first entry of the results array is parsed.
            val address = results?.get(0)?.asJsonObject?.let {
                parseAddress(it, locale)
            } ?: throw IllegalArgumentException("Unable to resolve address")

            // The analytics event is sent only after a successful parse, so failed lookups are not
            // counted.
            EventBuilder(context, "geocode_reverse")
                    .setOnline(true)
                    .setSource("Google")
                    .setProvider("Google")
                    .send()
            return address
        } catch (e: Exception) {
            KLog.error(tag(), "Unable to resolve location from Google Maps API", e)
        }
        return null
    }

    /**
     * Coordinates come from geometry.location; if either object is missing the call throws, and
     * the callers' catch turns that into null.
     */
    private fun parseAddress(result: JsonObject, locale: Locale): Address {
        val address = Address(locale)
        address.longitude = result.getAsJsonObject("geometry")
                .getAsJsonObject("location")
                .get("lng")
                .asDouble
        address.latitude = result.getAsJsonObject("geometry")
                .getAsJsonObject("location")
                .get("lat")
                .asDouble

        var street = ""
        var route = ""
        var number = ""
        // Components are scanned in order and each field keeps the first non-blank value it
        // receives, so locality takes whichever locality or postal_town component comes first.
        result.getAsJsonArray("address_components")
                ?.map { it.asJsonObject }
                ?.forEach { component ->
                    val types = component?.getAsJsonArray("types")
                            ?.map { it.asString }
                            ?.toSet()
                            ?: return@forEach
                    if (address.locality.isNullOrBlank() && types.contains("locality")) {
                        address.locality = component?.get("long_name")?.asString
                    }
                    if (address.locality.isNullOrBlank() && types.contains("postal_town")) {
                        address.locality = component?.get("long_name")?.asString
                    }
                    if (address.countryName.isNullOrBlank() && types.contains("country")) {
                        address.countryName = component?.get("long_name")?.asString
                    }
                    // The same country component supplies both the long name and the short_name
                    // code.
                    if (address.countryCode.isNullOrBlank() && types.contains("country")) {
                        address.countryCode = component?.get("short_name")?.asString
                    }
                    if (address.subLocality.isNullOrBlank() && types.contains("sublocality")) {
                        address.subLocality = component?.get("long_name")?.asString
                    }
                    if (address.subThoroughfare.isNullOrBlank() && types.contains("neighborhood")) {
                        address.subThoroughfare = component?.get("long_name")?.asString
                    }
                    if (address.adminArea.isNullOrBlank() && types.contains("administrative_area_level_1")) {
                        address.adminArea = component?.get("long_name")?.asString
                    }
                    if (address.subAdminArea.isNullOrBlank() &&
                            (types.contains("administrative_area_level_2") || types.contains("administrative_area_level_3"))) {
                        address.subAdminArea = component?.get("long_name")?.asString
                    }
                    if (address.postalCode.isNullOrBlank() && types.contains("postal_code")) {
                        address.postalCode = component?.get("long_name")?.asString
                    }
                    // street, route and number are held locally and only merged into the address
                    // line after the scan.
                    if (street.isBlank() && types.contains("premise")) {
                        street = component?.get("long_name")?.asString ?: ""
                    }
                    if (route.isBlank() && types.contains("route")) {
                        route = component?.get("long_name")?.asString ?: ""
                    }
                    if (number.isBlank() && types.contains("street_number")) {
                        number = component?.get("long_name")?.asString ?: ""
                    }
                }

        // The premise name is the default first address line, and it is empty when none was found;
        // a route replaces it below.
        address.setAddressLine(0, street)
        // Example: route Main St, premise Tower and number 5 give AddressFormatter.format(route,
        // "Tower/5"); with only a number, the number alone is passed; with neither, the route
        // stands unchanged.
        if (!StringUtils.isBlank(route)) {
            if (!street.isBlank()) {
                if (!StringUtils.isBlank(number)) {
                    route = AddressFormatter.format(route, "$street/$number")
                } else {
                    route = AddressFormatter.format(route, street)
                }
            } else if (!number.isBlank()) {
                route = AddressFormatter.format(route, number)
            }
            address.setAddressLine(0, route)
        }
        return address
    }
}
