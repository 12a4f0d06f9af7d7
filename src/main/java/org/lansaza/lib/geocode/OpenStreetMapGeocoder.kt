/*
 * Reverse-geocodes a latitude/longitude by asking the Nominatim reverse endpoint for JSON and
 * copying its "address" object onto an Android Address in the requested locale. Most fields are
 * filled from ordered fallback chains of keys, where the first non-empty value wins. The address
 * is returned only when a locality was found; in that case a silent event is sent first and the
 * extras are tagged with the source. A failed request, missing data or any exception all end in
 * null, and exceptions are logged.
 */
package org.lansaza.lib.geocode

import android.content.Context
import android.location.Address
import android.os.Bundle
import org.lansaza.lib.EventBuilder
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.HttpClient
import java.util.Locale

/**
 * Class for getting an address from a lat, lon with OpenStreetMap
 */
object OpenStreetMapGeocoder {

    /**
     * The %f placeholders are always formatted with Locale.US, so coordinates use a decimal point
     * whatever the device locale, with six decimals (52.5 becomes "52.500000").
     */
    private const val REVERSE_URL = "https://nominatim.openstreetmap.org/reverse?format=json&lat=%f&lon=%f&zoom=18&addressdetails=1"

    @JvmStatic
    fun reverseGeocode(context: Context, lat: Double, lon: Double, locale: Locale): Address? {
        try {
            val json = HttpClient.execute(
                context,
                String.format(Locale.US, REVERSE_URL, lat, lon)
            ) {
                url(String.format(Locale.US, REVERSE_URL, lat, lon))
                // Only the language part of the locale is sent, so place names come back in that
                // language where the server has them.
                acceptLanguage(locale.language)
                cache(true)
                timeout(60)
            }.asJson()

            if (json != null) {
                val info = json.getAsJsonObject("address")

                if (info != null) {
                    val address = Address(locale)
                    address.longitude = lon
                    address.latitude = lat

                    address.postalCode = info.get("postcode")?.asString
                    // adminArea tries village, residential, county, then suburb; a response
                    // holding only county and suburb yields the county.
                    address.adminArea = info.get("village")?.asString
                    if (address.adminArea.isNullOrEmpty()) {
                        address.adminArea = info.get("residential")?.asString
                    }
                    if (address.adminArea.isNullOrEmpty()) {
                        address.adminArea = info.get("county")?.asString
                    }
                    if (address.adminArea.isNullOrEmpty()) {
                        address.adminArea = info.get("suburb")?.asString
                    }

                    address.subAdminArea = info.get("state")?.asString

                    // locality tries locality, city, town, county, island, then hamlet, so county
                    // can end up in both adminArea and locality.
                    address.locality = info.get("locality")?.asString
                    if (address.locality.isNullOrEmpty()) {
                        address.locality = info.get("city")?.asString
                    }
                    if (address.locality.isNullOrEmpty()) {
                        address.locality = info.get("town")?.asString
                    }
                    if (address.locality.isNullOrEmpty()) {
                        address.locality = info.get("county")?.asString
                    }
                    if (address.locality.isNullOrEmpty()) {
                        address.locality = info.get("island")?.asString
                    }
                    if (address.locality.isNullOrEmpty()) {
                        address.locality = info.get("hamlet")?.asString
                    }

                    if (info.has("road") && info.has("house_number")) {
                        address.setAddressLine(
                            0,
                            AddressFormatter.formatLine(
                                info.get("road").asString,
                                info.get("house_number").asString
                            )
                        )
                    }

                    address.countryCode = info.get("country_code")?.asString
                    address.countryName = info.get("country")?.asString

                    // Without a locality the parsed fields are discarded, no event is sent and the
                    // method falls through to return null.
                    if (!address.locality.isNullOrEmpty()) {
                        EventBuilder.Builder(context, "geocode_reverse")
                            .setSilent(true)
                            .setCategory("OpenStreetMap")
                            .setAction("OpenStreetMap")
                            .send()

                        val extras = Bundle()
                        extras.putString("source", "OSM")
                        address.extras = extras
                        return address
                    }
                }
            }
        } catch (e: Exception) {
            // Covers request failures and JSON access errors alike, so callers only ever see null.
            KLog.error(logTag(), "Unable to resolve location from Open Street Map", e)
        }

        return null
    }
}
