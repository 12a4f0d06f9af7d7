/*
 * Rain fields that a forecast exposes as mutable properties, so the same code can read or adjust
 * them on any forecast that implements this interface.
 */
package org.lansaza.api.weather.model

/**
 * Rain expected by a forecast: chance in percent and amount in mm.
 */
interface WeatherRainInfo {

    var rainChance: Int

    var rain: Float
}
