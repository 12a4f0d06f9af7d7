/*
 * Defines the shared reading for current, daily and hourly weather, and derives dew point,
 * apparent temperature, wet-bulb temperature and wind chill from the stored fields. Temperatures
 * are read in Celsius. The heat index and wind chill convert to Fahrenheit, and wind to mph,
 * before computing, then convert the result back to Celsius.
 */
package org.lansaza.api.weather.model

import android.os.Parcelable
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sqrt
import org.lansaza.lib.extensions.c2f
import org.lansaza.lib.extensions.f2c
import org.lansaza.lib.extensions.ms2mph

interface WeatherCondition : Parcelable {

    var condition: String

    var windDeg: Int

    var windSpeed: Float

    var pressure: Float

    var humidity: Int

    var code: WeatherCode

    val temperature: Float

    var clouds: Int

    var uvIndex: Int

    var feelsLike: Float?

    private fun computeHeatIndex() : Float {
        // Humidity is a percentage such as 50, not a fraction. For example, t = 70°F and r = 50
        // give 0.5*(70+61+2.4+4.7) = 69.05, which is below 80, so the simple value is returned.
        val t = temperature.c2f.toDouble()
        val r = humidity.toDouble()

        // Simple formula, good enough for low heat index values
        var hi = 0.5 * (t + 61.0 + (t - 68.0) * 1.2 + (r * 0.094))
        if (hi >= 80) {
            // Full Regression Formula :
            hi = -42.379+ 2.04901523*t + 10.14333127*r
            hi += -0.22475541*t*r  +  (-0.00683783*t*t)
            hi += -0.05481717*r*r  +  0.00122874*t*t*r
            hi += 0.00085282*t*r*r + -0.00000199*t*t*r*r
            // Adjustment for low humidity
            if (r < 13 && t in 80.0..112.0) {
                hi -= (((13 - humidity) / 4) * sqrt((17 - abs(t - 95.0)) / 17))
                // Or adjustment for high humidity
            } else if (r > 85 && t in 80.0..87.0) {
                hi += (((r - 85) / 10) * ((87 - t) / 5));
            }
        }
        return hi.f2c.toFloat()
    }

    val dewPoint : Float get() {
        val a = 17.625
        val b = 237.7
        // For example, 20°C at 50% gives alpha ≈ 1.368 - 0.693 = 0.675, and a dew point of
        // 237.7*0.675/16.95 ≈ 9.5°C.
        val alpha = (a * temperature/(b + temperature)) + ln(humidity/100.0)
        return ((b * alpha /(a - alpha))).toFloat()
    }

    /**
     * A feels-like value from the backend wins, and the heat index is computed only when that
     * value is null.
     */
    val apparentTemperature get() = feelsLike ?: computeHeatIndex()

    val wetBulbTemperature
        get() : Float {
            // Both inputs are moved to kelvin, and the result is moved back to Celsius.
            val t1 = dewPoint + 273.15
            val t2 = temperature + 273.15
            return (t1 - t2 + 2671.02 / (2954.61 / t2 + ln(t2) * 2.193665 - 13.3448) - 273.15).toFloat()
        }

    val windChill: Float
        get() {
            val tempF = temperature.c2f.toDouble()
            val speed = windSpeed.ms2mph.toDouble()
            return (35.74 + 0.6215 * tempF - 35.75 * speed.pow(0.16) + 0.4275 * tempF * speed.pow(0.16)).f2c.toFloat()
        }

}
