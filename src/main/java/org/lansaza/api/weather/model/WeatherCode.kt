/*
 * Lists the weather conditions the app can show, with NOT_AVAILABLE first as the fallback. get
 * translates numeric table codes to these conditions by a fixed many-to-one mapping.
 */
package org.lansaza.api.weather.model

/**
 * Weather condition shown for an instant or a forecast; the first constant stands for an unknown
 * code.
 */
enum class WeatherCode {
    NOT_AVAILABLE,
    CLEAR,
    PARTLY_CLOUDY,
    MOSTLY_CLOUDY,
    CLOUDY,
    FOGGY,
    WINDY,
    DRIZZLE,
    RAIN,
    HEAVY_RAIN,
    THUNDERSTORM,
    SLEET,
    HAIL,
    SNOW;

    companion object {
        /**
         * The condition of a numeric code of the weather.com / Yahoo table (0 tornado ... 47
         * isolated thundershowers).
         */
        @JvmStatic
        fun get(code: Int): WeatherCode = when (code) {
            // Several codes share one condition; for example, 23 and 24 join 0 to 2 as WINDY. Any
            // code listed in no branch, such as -1 or 48, falls through to NOT_AVAILABLE.
            0, 1, 2, 23, 24 -> WINDY
            3, 4, 37, 38, 39, 45, 47 -> THUNDERSTORM
            5, 6, 7, 10, 18 -> SLEET
            8, 9 -> DRIZZLE
            11, 12, 40 -> RAIN
            13, 14, 15, 16, 41, 42, 43, 46 -> SNOW
            17, 35 -> HAIL
            19, 20, 21, 22 -> FOGGY
            25, 31, 32, 33, 34, 36 -> CLEAR
            26 -> CLOUDY
            27, 28 -> MOSTLY_CLOUDY
            29, 30, 44 -> PARTLY_CLOUDY
            else -> NOT_AVAILABLE
        }
    }
}
