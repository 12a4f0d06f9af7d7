/*
 * Stores the weather messaging token in the config store and reads it back on every access.
 * Nothing is cached, so reload is empty.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.lib.utils.LazyWithArg

class WeatherMessagingConfig private constructor(context: Context) :
    CachedConfigProvider(context, true) {

    companion object : LazyWithArg<WeatherMessagingConfig, Context>(::WeatherMessagingConfig) {
        const val WEATHER_MESSAGING_TOKEN_KEY = "settings_weather_messaging_token"
    }

    private var messagingToken: String? = null

    override fun reload() {
    }

    var token: String?
        get() = getString(WEATHER_MESSAGING_TOKEN_KEY, null).ifEmpty { null }
        set(value) {
            setString(WEATHER_MESSAGING_TOKEN_KEY, value)
            messagingToken = value
        }

}
