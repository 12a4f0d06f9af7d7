/*
 * Downloads the observation and forecasts for the request's coordinates in Celsius and maps them
 * into a response that has current conditions and daily forecasts only, with no hourly ones. A
 * missing condition object throws WeatherException. Missing wind, atmosphere or forecast values
 * fall back to 0, an empty label or an empty forecast list.
 */
package org.lansaza.lib.weather

import android.content.Context
import com.google.gson.JsonObject
import java.util.Locale
import org.lansaza.api.weather.model.WeatherCode
import org.lansaza.api.weather.model.WeatherDailyForecast
import org.lansaza.api.weather.model.WeatherInstant
import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.utils.HttpClient
import org.lansaza.lib.utils.JsonUtils
import org.lansaza.lib.utils.UnitHelper

/**
 * Yahoo weather ("forecastrss" as JSON, Celsius): current observation and daily forecasts, with
 * the numeric condition codes of [WeatherCode.get].
 */
class WeatherProviderYahoo : WeatherProvider {

    @Throws(WeatherException::class)
    override fun getWeather(context: Context, request: WeatherRequest): WeatherResponse {
        // Locale.US keeps a decimal point in the query whatever the device locale.
        val url = String.format(Locale.US, URL, request.latitude, request.longitude)
        val json = HttpClient.httpCall(context, url) {
            setLanguage(request.lang)
            setCache(false)
        }.executeJson() ?: throw WeatherException("Unable to download weather data")
        val observation = JsonUtils.getJsonObject(json, "current_observation")
        // The condition is the one required part; wind and atmosphere may be null, and their
        // values then read as 0.
        val condition = JsonUtils.getJsonObject(observation, "condition") ?: throw WeatherException("Invalid weather data")
        val wind = JsonUtils.getJsonObject(observation, "wind")
        val atmosphere = JsonUtils.getJsonObject(observation, "atmosphere")
        val current = WeatherInstant(
            JsonUtils.getString(condition, "text") ?: "", JsonUtils.getInt(wind, "direction", 0),
            UnitHelper.convertSpeed(JsonUtils.getInt(wind, "speed", 0)), float(atmosphere, "pressure"),
            JsonUtils.getInt(atmosphere, "humidity", 0), WeatherCode.get(JsonUtils.getInt(condition, "code", -1)),
            float(condition, "temperature")
        )
        // Each forecast entry supplies only its text, code, high and low; the other daily fields
        // keep their defaults.
        val daily = JsonUtils.getArray(json, "forecasts")?.map { it.asJsonObject }?.map {
            WeatherDailyForecast(
                JsonUtils.getString(it, "text") ?: "", code = WeatherCode.get(JsonUtils.getInt(it, "code", -1)),
                tempMax = float(it, "high"), tempMin = float(it, "low")
            )
        }?.toTypedArray() ?: emptyArray()
        return WeatherResponse.Builder(current).forecasts(daily).build()
    }

    /**
     * Reads a number as Float, with 0 for a missing object or key.
     */
    private fun float(obj: JsonObject?, key: String) = JsonUtils.getDouble(obj, key, 0.0).toFloat()

    companion object {
        private const val URL = "https://weather-ydn-yql.media.yahoo.com/forecastrss?lat=%.4f&lon=%.4f&u=c&format=json"
    }
}
