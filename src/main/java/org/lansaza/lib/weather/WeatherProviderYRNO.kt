/*
 * Downloads a forecast for the request's coordinates and builds one response from it. The first
 * instant becomes the current conditions, and every instant with a one-hour summary becomes an
 * hourly forecast. All instants grouped by local day become daily forecasts. Each instant is read
 * once into an Entry, and all three views are built from that list. Symbols go through code and
 * then label, and missing numbers read as 0. A failed download or an empty time series throws
 * WeatherException.
 */
package org.lansaza.lib.weather

import android.content.Context
import com.google.gson.JsonObject
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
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
 * YR.no (MET Norway "locationforecast" compact): a time series of instants, each with the symbol
 * and precipitation of the next 1 and 6 hours. Current conditions are the first instant, days
 * are the instants grouped by local date.
 */
class WeatherProviderYRNO : WeatherProvider {

    /**
     * One time series instant: its start in epoch milliseconds, its date in the device's time
     * zone, its instant details, and its next 1 and 6 hour summaries, each null when absent.
     */
    private class Entry(val time: Long, val date: LocalDate, val details: JsonObject?, val next1: JsonObject?, val next6: JsonObject?)

    @Throws(WeatherException::class)
    override fun getWeather(context: Context, request: WeatherRequest): WeatherResponse {
        /**
         * Locale.US keeps a decimal point in every locale, and %.4f rounds, so a latitude of
         * 59.91273 becomes 59.9127.
         */
        val url = String.format(Locale.US, URL, request.latitude, request.longitude)
        val json = HttpClient.httpCall(context, url) { setCache(false) }.executeJson()
            ?: throw WeatherException("Unable to download weather data")
        /**
         * Days are grouped in the device zone, so an instant at 23:00 UTC falls on the next day in
         * a zone one hour east of UTC.
         */
        val zone = ZoneId.systemDefault()
        val entries = JsonUtils.getArray(JsonUtils.getJsonObject(json, "properties"), "timeseries")?.map {
            val obj = it.asJsonObject
            val data = JsonUtils.getJsonObject(obj, "data")
            val time = ZonedDateTime.parse(JsonUtils.getString(obj, "time"))
            Entry(
                time.toInstant().toEpochMilli(), time.withZoneSameInstant(zone).toLocalDate(),
                JsonUtils.getJsonObject(JsonUtils.getJsonObject(data, "instant"), "details"),
                JsonUtils.getJsonObject(data, "next_1_hours"), JsonUtils.getJsonObject(data, "next_6_hours")
            )
        }?.takeIf { it.isNotEmpty() } ?: throw WeatherException("Invalid weather data")

        val first = entries[0]
        val firstCode = code(first.next1 ?: first.next6)
        val current = WeatherInstant(
            label(firstCode), float(first.details, "wind_from_direction").toInt(), float(first.details, "wind_speed"),
            float(first.details, "air_pressure_at_sea_level"), float(first.details, "relative_humidity").toInt(),
            firstCode, float(first.details, "air_temperature"), float(first.details, "cloud_area_fraction").toInt()
        )
        /**
         * Only instants with a one-hour summary become hours. Each spans its start to start plus
         * 3600000 ms, one hour, and carries the rain of that hour.
         */
        val hourly = entries.filter { it.next1 != null }.map {
            val code = code(it.next1)
            WeatherHourlyForecast(
                label(code), float(it.details, "wind_from_direction").toInt(), float(it.details, "wind_speed"),
                float(it.details, "air_pressure_at_sea_level"), float(it.details, "relative_humidity").toInt(),
                code, float(it.details, "air_temperature"), it.time, it.time + 3600000, 0, rain(it),
                float(it.details, "cloud_area_fraction").toInt()
            )
        }.toTypedArray()
        /**
         * groupBy keeps the order in which dates first appear, so days come out in time order.
         * Every group holds at least one instant, which makes the !! below hold.
         */
        val daily = entries.groupBy { it.date }.values.map { day ->
            val temps = day.map { float(it.details, "air_temperature") }
            // The symbol of the day is the one of the instant closest to noon
            val noon = day.minByOrNull { Math.abs(ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(it.time), zone).hour - 12) }!!
            // The day prefers the six-hour summary of its noon instant. Max and min are taken over
            // all the day's instants, and rain is the sum of each instant's rain, so a day of
            // hourly instants adds 24 one-hour amounts.
            val code = code(noon.next6 ?: noon.next1)
            WeatherDailyForecast(
                label(code), float(noon.details, "wind_from_direction").toInt(), float(noon.details, "wind_speed"),
                float(noon.details, "air_pressure_at_sea_level"), float(noon.details, "relative_humidity").toInt(),
                code, temps.maxOrNull() ?: 0f, temps.minOrNull() ?: 0f, 0, day.map { rain(it) }.sum(),
                float(noon.details, "cloud_area_fraction").toInt()
            )
        }.toTypedArray()
        return WeatherResponse.Builder(current).forecasts(daily).hourly(hourly).build()
    }

    /**
     * A missing object or key reads as 0, so a missing wind speed shows as calm.
     */
    private fun float(obj: JsonObject?, key: String) = JsonUtils.getDouble(obj, key, 0.0).toFloat()

    private fun rain(entry: Entry): Float =
        float(JsonUtils.getJsonObject(entry.next1 ?: entry.next6, "details"), "precipitation_amount")

    /**
     * Turns the enum name into a label, so PARTLY_CLOUDY gives "Partly cloudy"; Locale.US keeps
     * the case change the same in every locale.
     */
    private fun label(code: WeatherCode) =
        code.name.lowercase(Locale.US).replace('_', ' ').replaceFirstChar { it.uppercase() }

    /**
     * Symbol codes such as "partlycloudy_day", "lightrainshowers_night" or "heavysnowandthunder".
     */
    private fun code(next: JsonObject?): WeatherCode {
        // Drops everything from the first underscore, so "lightrainshowers_night" is matched as
        // "lightrainshowers". No summary or no symbol gives NOT_AVAILABLE.
        val symbol = JsonUtils.getString(JsonUtils.getJsonObject(next, "summary"), "symbol_code")
            ?.substringBefore('_') ?: return WeatherCode.NOT_AVAILABLE
        // Order matters: thunder is tested first, so "lightrainandthunder" is a thunderstorm
        // rather than drizzle. The lightrain prefix then catches "lightrainshowers" before the
        // general rain case.
        return when {
            symbol.contains("thunder") -> WeatherCode.THUNDERSTORM
            symbol.contains("sleet") -> WeatherCode.SLEET
            symbol.contains("snow") -> WeatherCode.SNOW
            symbol.startsWith("heavyrain") -> WeatherCode.HEAVY_RAIN
            symbol.startsWith("lightrain") -> WeatherCode.DRIZZLE
            symbol.contains("rain") -> WeatherCode.RAIN
            symbol == "fog" -> WeatherCode.FOGGY
            symbol == "clearsky" -> WeatherCode.CLEAR
            symbol == "fair" || symbol == "partlycloudy" -> WeatherCode.PARTLY_CLOUDY
            symbol == "cloudy" -> WeatherCode.CLOUDY
            else -> WeatherCode.NOT_AVAILABLE
        }
    }

    companion object {
        private const val URL = "https://api.met.no/weatherapi/locationforecast/2.0/compact?lat=%.4f&lon=%.4f"
    }
}
