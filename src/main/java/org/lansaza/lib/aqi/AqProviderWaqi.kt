/*
 * Fetches air quality from the WAQI geo feed without caching and turns the reply into AqData. Any
 * reply without status ok or without a data object yields level -1, which AqData.isValid rejects.
 */
package org.lansaza.lib.aqi

import android.content.Context
import java.util.Locale
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.HttpClient
import org.lansaza.lib.utils.JsonUtils

/**
 * World Air Quality Index: the AQI of the station nearest to a position.
 */
object AqProviderWaqi : AqProvider {

    private const val URL = "https://api.waqi.info/feed/geo:%.4f;%.4f/?%s"

    override fun fetch(context: Context, request: AqUpdateRequest): AqData {
        // Locale.US keeps a dot as the decimal separator. Positions are rounded to four decimals,
        // e.g. 48.13743 becomes 48.1374.
        val url = String.format(Locale.US, URL, request.latitude, request.longitude, request.options ?: "")
        val json = HttpClient.httpCall(context, url) { setCache(false) }.executeJson()
        val data = JsonUtils.getJsonObject(json, "data")
        if (JsonUtils.getString(json, "status") != "ok" || data == null) {
            KLog.warn(logTag, "No air quality for ${request.latitude}/${request.longitude}: $json")
            return AqData(AqSource.WAQI, -1, request.latitude, request.longitude)
        }
        // A data object without an aqi field also yields -1.
        return AqData(AqSource.WAQI, JsonUtils.getInt(data, "aqi", -1), request.latitude, request.longitude)
    }
}
