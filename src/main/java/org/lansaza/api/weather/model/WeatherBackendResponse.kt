/*
 * Gson target for the backend's weather JSON. SerializedName maps each key to a field. Every
 * constructor parameter has a default, so Gson can build each object and leave missing keys at
 * their defaults: null for objects and nullable numbers, and 0 for the timestamp. Daily and Hourly
 * extend Instant, so each entry carries the shared condition fields as well as its own.
 */
package org.lansaza.api.weather.model

import com.google.gson.annotations.SerializedName

/**
 * The weather backend's JSON answer, read by [WeatherBackendResponseParser]: ratios (humidity,
 * clouds, rain chance) are 0..1, times epoch ms, codes [WeatherCode] names.
 */
class WeatherBackendResponse(
    @SerializedName("timestamp") val timestamp: Long = 0,
    @SerializedName("current") val current: Instant? = null,
    @SerializedName("daily") val daily: List<Daily>? = null,
    @SerializedName("hourly") val hourly: List<Hourly>? = null
) {
    /**
     * Open so that Daily and Hourly reuse these keys. Gson fills inherited fields from the same
     * JSON object, so a daily entry's "temperature" is stored here.
     */
    open class Instant(
        @SerializedName("condition") val condition: String? = null,
        @SerializedName("wind_deg") val windDeg: Float? = null,
        @SerializedName("wind_speed") val windSpeed: Float? = null,
        @SerializedName("pressure") val pressure: Float? = null,
        @SerializedName("humidity") val humidity: Float? = null,
        @SerializedName("code") val code: String? = null,
        @SerializedName("temperature") val temperature: Float? = null,
        @SerializedName("clouds") val clouds: Float? = null,
        @SerializedName("uv_index") val uvIndex: Int? = null,
        @SerializedName("feels_like") val feelsLike: Float? = null
    )

    /**
     * Each day is one flat JSON object that mixes its own keys with the inherited ones, for
     * example {"temp_max":21,"code":"RAIN"}.
     */
    class Daily(
        @SerializedName("temp_max") val tempMax: Float? = null,
        @SerializedName("temp_min") val tempMin: Float? = null,
        @SerializedName("rain_chance") val rainChance: Float? = null,
        @SerializedName("rain") val rain: Float? = null
    ) : Instant()

    /**
     * time stays 0 when the key is absent, so an entry without it reads as epoch 0.
     */
    class Hourly(
        @SerializedName("time") val time: Long = 0,
        @SerializedName("rain_chance") val rainChance: Float? = null,
        @SerializedName("rain") val rain: Float? = null
    ) : Instant()
}
