/*
 * Reverse geocodes coordinates through a remote API whose path segment comes from a remote-config
 * rotation. It returns an Address with the caller's own coordinates plus region and place names
 * from the response. loadRemoteConfig caches the rotation in object state, rebuilds it when remote
 * config reports a newer update time, and is synchronized so concurrent calls share one instance.
 * Success requires a locality, sends a reverse-geocode event and tags the extras with a source
 * label; anything else yields null.
 */
package org.lansaza.lib.geocode

import android.content.Context
import android.location.Address
import android.os.Bundle
import org.lansaza.lib.extensions.tag
import org.lansaza.lib.KLog
import org.lansaza.lib.EventBuilder
import org.lansaza.lib.remoteconfig.RemoteConfigHelper
import org.lansaza.lib.remoteconfig.RotatingConfig
import org.lansaza.lib.utils.HttpClient
import java.util.Locale

object KustomRocksGeocoder {

    /**
     * The cached rotation and the remote config update time it was built from.
     */
    private var remoteConfig: RotatingConfig? = null
    private var remoteConfigTime: Long = 0

    // Reverse geocoding API endpoint
    private val apiUrl = "https://api.northwind.example/v1/%s/rg/%.3f/%.3f/"

    /**
     * Reverse geocode: get from coordinate data to addressDataSource based on remote geo location API
     */
    @JvmStatic
    fun reverseGeocode(context: Context, latitude: Double, longitude: Double, locale: Locale): Address? {
        try {
            // %.3f under Locale.US rounds each coordinate to three decimals with a dot, e.g.
            // 48.85837 becomes 48.858, so nearby points produce identical URLs that the cache set
            // below can reuse.
            val targetUrl = String.format(Locale.US, apiUrl, loadRemoteConfig().current(), latitude, longitude)
            val result = HttpClient.httpCall(context, targetUrl) {
                var url = String.format(Locale.US, apiUrl, loadRemoteConfig().groupId, latitude, longitude)
                this.setUrl(url)
                this.setLanguage(locale.language)
                this.setCache(true)
                this.setTimeout(60)
            }.executeJson()
            result?.let {
                val address = Address(locale)
                // The coordinates are the caller's input, not values read from the response.
                address.longitude = longitude
                address.latitude = latitude
                address.adminArea = it.get("admin1")?.asString
                address.subAdminArea = it.get("admin2")?.asString
                address.locality = it.get("name")?.asString
                address.countryCode = it.get("cc")?.asString
                // The country name is derived locally from the cc code, in the default locale.
                address.countryName = Locale("", address.countryCode).displayCountry

                // A response without a name gives null, even when the other fields were filled.
                if (!address.locality.isNullOrEmpty()) {
                    EventBuilder(context, "geocode_reverse")
                            .setOnline(true)
                            .setSource("Northwind")
                            .setProvider("Northwind")
                            .send()
                    val extras = Bundle()
                    extras.putString("source", "Northwind")
                    address.extras = extras
                    return address
                }
            }
        } catch (e: Exception) {
            KLog.error(tag(), "Unable to resolve location from Northwind", e)
        }
        return null
    }

    @Synchronized
    private fun loadRemoteConfig(): RotatingConfig {
        val now = RemoteConfigHelper.getLastUpdateTime()
        // The rotation is rebuilt on first use and whenever remote config reports a newer update
        // time than the stored one.
        if (remoteConfig == null || (now > remoteConfigTime)) {
            remoteConfig = RotatingConfig.Builder()
                    .addGroup("kustom_rocks_geocode", "app")
                    .build()
            remoteConfigTime = now
        }
        return remoteConfig!!
    }
}
