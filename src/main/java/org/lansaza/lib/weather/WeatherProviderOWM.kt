/*
 * Fetches one OpenWeatherMap onecall answer for the request's coordinates and language, with the
 * cache off. It maps the current, daily and hourly sections into the app's weather models. Missing
 * numbers read as 0, a missing description reads as empty, and code maps the condition id of the
 * first weather entry to a WeatherCode. WeatherException is thrown only when the call fails, the
 * answer can't be parsed, or it has no current object.
 */
package org.lansaza.lib.weather

import android.content.Context
import com.google.gson.JsonObject
import java.util.Locale
import org.lansaza.api.weather.model.WeatherCode
import org.lansaza.api.weather.model.WeatherDailyForecast
import org.lansaza.api.weather.model.WeatherHourlyForecast
import org.lansaza.api.weather.model.WeatherInstant
import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.utils.HttpClient
import org.lansaza.lib.utils.JsonUtils

/**
 * OpenWeatherMap: current conditions, hourly and daily forecasts from one "onecall" request, in
 * metric units.
 */
class WeatherProviderOWM : WeatherProvider {

    @Throws(WeatherException::class)
    override fun getWeather(context: Context, request: WeatherRequest): WeatherResponse {
        // Locale.US keeps '.' as the decimal point, and %.4f rounds 48.137154 to 48.1372.
        val url = String.format(Locale.US, URL, request.latitude, request.longitude, request.lang)
        val json = HttpClient.httpCall(context, url) {
            setLanguage(request.lang)
            setCache(false)
        }.executeJson() ?: throw WeatherException("Unable to download weather data")
        val current = JsonUtils.getJsonObject(json, "current") ?: throw WeatherException("Invalid weather data")
        val daily = JsonUtils.getArray(json, "daily")?.map { it.asJsonObject }?.map {
            val temp = JsonUtils.getJsonObject(it, "temp")
            // pop is a 0–1 fraction scaled to percent, so 0.37 gives 37; uvi goes through getInt,
            // so 7.8 reads as 7.
            WeatherDailyForecast(
                description(it), JsonUtils.getInt(it, "wind_deg", 0), float(it, "wind_speed"),
                float(it, "pressure"), JsonUtils.getInt(it, "humidity", 0), code(it),
                float(temp, "max"), float(temp, "min"), (float(it, "pop") * 100).toInt(),
                float(it, "rain"), JsonUtils.getInt(it, "clouds", 0), JsonUtils.getInt(it, "uvi", 0)
            )
        }?.toTypedArray() ?: emptyArray()
        val hourly = JsonUtils.getArray(json, "hourly")?.map { it.asJsonObject }?.map {
            // dt is in seconds; each hour starts at dt×1000 and lasts 3,600,000 ms, so dt 3600
            // spans 3,600,000 to 7,200,000 ms, and hourly rain comes from the "1h" member.
            val time = JsonUtils.getNumber(it, "dt")?.toLong() ?: 0L
            WeatherHourlyForecast(
                description(it), JsonUtils.getInt(it, "wind_deg", 0), float(it, "wind_speed"),
                float(it, "pressure"), JsonUtils.getInt(it, "humidity", 0), code(it), float(it, "temp"),
                time * 1000, time * 1000 + 3600000, (float(it, "pop") * 100).toInt(),
                float(JsonUtils.getJsonObject(it, "rain"), "1h"), JsonUtils.getInt(it, "clouds", 0),
                JsonUtils.getInt(it, "uvi", 0), float(it, "feels_like")
            )
        }?.toTypedArray() ?: emptyArray()
        val instant = WeatherInstant(
            description(current), JsonUtils.getInt(current, "wind_deg", 0), float(current, "wind_speed"),
            float(current, "pressure"), JsonUtils.getInt(current, "humidity", 0), code(current),
            float(current, "temp"), JsonUtils.getInt(current, "clouds", 0), JsonUtils.getInt(current, "uvi", 0),
            float(current, "feels_like")
        )
        return WeatherResponse.Builder(instant).forecasts(daily).hourly(hourly).build()
    }

    /**
     * A missing key, a null object or a non-numeric value gives 0f.
     */
    private fun float(obj: JsonObject?, key: String) = JsonUtils.getDouble(obj, key, 0.0).toFloat()

    private fun weather(obj: JsonObject) = JsonUtils.getArray(obj, "weather")?.firstOrNull()?.asJsonObject

    private fun description(obj: JsonObject) = JsonUtils.getString(weather(obj), "description") ?: ""

    /**
     * OWM condition ids: 2xx thunderstorm, 3xx drizzle, 5xx rain, 6xx snow, 7xx atmosphere, 800
     * clear, 80x clouds.
     */
    private fun code(obj: JsonObject): WeatherCode = when (val id = JsonUtils.getInt(weather(obj), "id", 0)) {
        in 200..299 -> WeatherCode.THUNDERSTORM
        in 300..399 -> WeatherCode.DRIZZLE
        // Order matters: these ids, like 771 and 781 below, sit inside wider ranges and must be
        // matched first, so 511 gives SLEET rather than RAIN.
        511, in 611..616 -> WeatherCode.SLEET
        in 502..504, 522 -> WeatherCode.HEAVY_RAIN
        in 500..599 -> WeatherCode.RAIN
        in 600..699 -> WeatherCode.SNOW
        771, 781 -> WeatherCode.WINDY
        in 700..799 -> WeatherCode.FOGGY
        // 800 is the only clear id; after 804, a missing id (read as 0) gives NOT_AVAILABLE and
        // any other unmatched id, such as 900, gives CLOUDY.
        800 -> WeatherCode.CLEAR
        801, 802 -> WeatherCode.PARTLY_CLOUDY
        803 -> WeatherCode.MOSTLY_CLOUDY
        804 -> WeatherCode.CLOUDY
        else -> if (id == 0) WeatherCode.NOT_AVAILABLE else WeatherCode.CLOUDY
    }

    companion object {
        /**
         * getWeather fills in lat, lon and lang; the units are fixed, and exclude=minutely leaves
         * out the minute section.
         */
        private const val URL =
            "https://api.openweathermap.org/data/2.5/onecall?lat=%.4f&lon=%.4f&units=metric&lang=%s&exclude=minutely"
    }
}
