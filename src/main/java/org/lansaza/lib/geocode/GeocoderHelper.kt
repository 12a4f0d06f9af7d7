/*
 * Checks the coordinates, takes the locale from ConfigProvider, and hands both to the geocoder the
 * source selects. The fallback chain for AUTO is written as an Elvis chain. The locality helpers
 * pick the first non-blank of several Address fields and return "" when every field is blank.
 */
package org.lansaza.lib.geocode

import android.content.Context
import android.location.Address
import org.lansaza.config.ConfigProvider
import org.lansaza.lib.options.ReverseGeocoderSource

/**
 * Reverse geocoding with the geocoder of a [ReverseGeocoderSource]. AUTO tries the app's own
 * service, then OpenStreetMap, then Google; IPAPI locates the device's network instead of the
 * coordinates.
 */
object GeocoderHelper {

    /**
     * @return the address at the coordinates, null when the geocoder found none
     * @throws IllegalArgumentException for coordinates outside the globe
     */
    @JvmStatic
    fun getAddress(context: Context, latitude: Double, longitude: Double, source: ReverseGeocoderSource): Address? {
        // Checked before any geocoder runs, even for IPAPI, which ignores the coordinates.
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0) { "Invalid coordinates: $latitude/$longitude" }
        // Every geocoder gets the locale from ConfigProvider.
        val locale = ConfigProvider.getInstance(context).locale
        return when (source) {
            ReverseGeocoderSource.GOOGLE -> GoogleMapsGeocoder.reverseGeocode(context, latitude, longitude, locale)
            ReverseGeocoderSource.OSM -> OpenStreetMapGeocoder.reverseGeocode(context, latitude, longitude, locale)
            ReverseGeocoderSource.IPAPI -> IPAPIGeocoder.reverseGeocode(context, locale)
            // Each fallback runs only when the one before it returned null; exceptions from any
            // geocoder are not caught here.
            ReverseGeocoderSource.AUTO -> KustomRocksGeocoder.reverseGeocode(context, latitude, longitude, locale)
                ?: OpenStreetMapGeocoder.reverseGeocode(context, latitude, longitude, locale)
                ?: GoogleMapsGeocoder.reverseGeocode(context, latitude, longitude, locale)
        }
    }

    /**
     * The town: locality, else the sub or main admin area, else "".
     */
    @JvmStatic
    fun getLocality(address: Address): String =
        listOf(address.locality, address.subAdminArea, address.adminArea).firstOrNull { !it.isNullOrBlank() } ?: ""

    /**
     * The district: sub-locality, else the neighbourhood, else "".
     */
    @JvmStatic
    fun getSubLocality(address: Address): String =
        listOf(address.subLocality, address.subThoroughfare).firstOrNull { !it.isNullOrBlank() } ?: ""
}
