/*
 * Estimates a location from an IP address by querying an IP geolocation JSON service and mapping
 * its fields onto an Address. When no address is given, the request URL has no address path. A
 * result counts only when a city came back. In that case an analytics event is sent and the
 * address's extras are tagged with source IP. Any other outcome, including an exception, gives
 * null.
 */
package org.lansaza.lib.geocode

import android.content.Context
import android.location.Address
import android.os.Bundle
import org.lansaza.lib.extensions.tag
import org.lansaza.lib.KLog
import org.lansaza.lib.EventBuilder
import org.lansaza.lib.utils.HttpClient
import java.util.Locale

object IPAPIGeocoder {

    private val ipApiUrl = "http://ip-api.com/json"

    @JvmStatic
    fun reverseGeocode(context: Context, locale: Locale, ipaddress: String? = null): Address? {
        try {
            // A null or empty ipaddress leaves the URL bare; otherwise the address is appended as
            // one path segment.
            val targetUrl: String = if (ipaddress.isNullOrEmpty()) {
                ipApiUrl
            } else {
                ipApiUrl + "/" + ipaddress
            }
            val result = HttpClient.httpCall(context, targetUrl) {
                this.setLanguage(locale.language)
                this.setCache(false)
                this.setTimeout(120)
            }.executeJson()
            result?.let {
                val address = Address(locale)
                // lon and lat are read without null checks, so a response that lacks them throws
                // and ends in the catch.
                address.longitude = it.get("lon").asDouble
                address.latitude = it.get("lat").asDouble
                address.adminArea = it.get("regionName")?.asString
                // city fills both subAdminArea and locality.
                address.subAdminArea = it.get("city")?.asString
                address.locality = it.get("city")?.asString
                address.postalCode = it.get("zip")?.asString
                address.countryCode = it.get("countryCode")?.asString
                // The country name is derived locally from the code, in the default locale, rather
                // than taken from the response.
                address.countryName = Locale("", address.countryCode).displayCountry

                // Without a city the method falls through to null, so a partial answer counts as a
                // failure.
                if (!address.locality.isNullOrEmpty()) {
                    EventBuilder(context, "geocode_reverse")
                            .setOnline(true)
                            .setSource("IP")
                            .setProvider("IP")
                            .send()
                    val extras = Bundle()
                    extras.putString("source", "IP")
                    address.extras = extras
                    return address
                }
            }
        } catch (e: Exception) {
            KLog.error(tag(), "Unable to resolve location from IP APIs", e)
        }
        return null
    }
}
