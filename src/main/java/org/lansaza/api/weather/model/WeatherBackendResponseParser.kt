/*
 * Turns a backend weather JSON object into a WeatherResponse. Gson maps it onto
 * WeatherBackendResponse, then the current reading and the daily and hourly lists are copied into
 * model objects, with a fallback for each missing field. Fraction fields such as humidity, clouds
 * and rain chance become whole percentages. The result is always marked successful, and its expiry
 * is taken from the backend timestamp.
 */
package org.lansaza.api.weather.model

import com.google.gson.JsonObject
import java.io.IOException
import org.lansaza.lib.extensions.toEnum
import org.lansaza.lib.utils.JsonUtils

object WeatherBackendResponseParser {

    @Throws(IOException::class)
    fun parseResponse(data: JsonObject?): WeatherResponse {
        // A null object fails with IOException instead of producing a partly filled response.
        if (data == null) {
            throw IOException("Backend data is null")
        }
        val response = JsonUtils.get()
            .fromJson(data, WeatherBackendResponse::class.java)
        // The expiry is the backend timestamp plus 300000, in the timestamp's own units.
        val now = response.timestamp + 300000
        val instant1 = response.current
        // When there is no current block, current stays null instead of holding a defaulted
        // instant.
        val instant = if (instant1 != null) {
            WeatherInstant(
                instant1.condition ?: "",
                instant1.windDeg?.toInt() ?: 0,
                instant1.windSpeed ?: 0f,
                instant1.pressure ?: 0f,
                ((instant1.humidity ?: 0f) * 100).toInt(),
                instant1.code.toEnum(WeatherCode::class),
                instant1.temperature ?: Float.MIN_VALUE,
                ((instant1.clouds ?: 0f) * 100).toInt(),
                instant1.uvIndex ?: 0,
                instant1.feelsLike
            )
        } else null

        val dailyArr = response.daily
        // A null daily list stays null and is not turned into an empty array. Each percentage
        // truncates, so a humidity of 0.657 becomes (65.7).toInt() = 65.
        val dailyForecast = dailyArr?.map { f ->
            WeatherDailyForecast(
                f.condition ?: "",
                f.windDeg?.toInt() ?: 0,
                f.windSpeed ?: 0f,
                f.pressure ?: 0f,
                ((f.humidity ?: 0f) * 100).toInt(),
                f.code.toEnum(WeatherCode::class),
                f.tempMax ?: Float.MAX_VALUE,
                f.tempMin ?: Float.MIN_VALUE,
                ((f.rainChance ?: 0f) * 100).toInt(),
                f.rain ?: 0f,
                ((f.clouds ?: 0f) * 100).toInt(),
                f.uvIndex ?: 0,
                f.feelsLike
            )
        }?.toTypedArray()

        val hourlyArr = response.hourly
        // Each hourly slot runs from time to time + 3600000, so both ends come from the one
        // backend time value.
        val hourlyForecast = hourlyArr?.map { f ->
            WeatherHourlyForecast(
                f.condition ?: "",
                f.windDeg?.toInt() ?: 0,
                f.windSpeed ?: 0f,
                f.pressure ?: 0f,
                ((f.humidity ?: 0f) * 100).toInt(),
                f.code.toEnum(WeatherCode::class),
                f.temperature ?: Float.MIN_VALUE,
                f.time,
                f.time + 3600000,
                ((f.rainChance ?: 0f) * 100).toInt(),
                f.rain ?: 0f,
                ((f.clouds ?: 0f) * 100).toInt(),
                f.uvIndex ?: 0,
                f.feelsLike
            )
        }?.toTypedArray()

        return WeatherResponse(
            current = instant,
            daily = dailyForecast,
            hourly = hourlyForecast,
            success = true,
            expires = now
        )
    }
}
