/*
 * Fetches weather for a named provider from a remote backend, authenticating each request with one
 * of the subscriptions supplied by WeatherPluginServiceClient. getWeather orders the subscriptions
 * so the one that last succeeded comes first. It calls fetchWeather for each in turn and returns
 * the first response that parses. fetchWeather builds the URL, posts the subscription as JSON and
 * maps HTTP outcomes to exceptions. lastValidSubscription is the only state kept between calls.
 */
package org.lansaza.lib.weather

import android.content.Context

import com.google.gson.JsonObject

import java.io.IOException
import java.security.cert.CertificateException
import java.util.Locale

import org.lansaza.api.weather.model.WeatherBackendResponseParser
import org.lansaza.api.weather.model.WeatherRequest
import org.lansaza.api.weather.model.WeatherResponse
import org.lansaza.lib.utils.HttpClient
import org.lansaza.lib.utils.bodyAsString
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.JsonUtils

class WeatherProviderBackend(
        private val providerName: String
) : WeatherProvider {
    /**
     * Matched by toString, so any subscription with identical JSON text counts as the same one.
     */
    private var lastValidSubscription: JsonObject? = null
    @Throws(WeatherException::class)
    override fun getWeather(context: Context, request: WeatherRequest): WeatherResponse {
        val client = WeatherPluginServiceClient.getOrCreate(context)

        // The last subscription that worked is tried first
        val subscriptions: List<JsonObject> = client.getSubscriptions().sortedWith { o, o1 ->
            compareValues(if (o.toString() == lastValidSubscription?.toString()) -1 else 0,
                    if (o1.toString() == lastValidSubscription?.toString()) -1 else 0)
        }
        var lastException: Throwable? = null

        for (subscription in subscriptions) {
            try {
                val response = WeatherBackendResponseParser.parseResponse(
                        fetchWeather(context, request, subscription, providerName))
                lastValidSubscription = subscription
                return response
            } catch (e: Exception) {
                lastException = e
                KLog.warn(logTag(), "Unable to get info from service: " + e.message, e)
            }
        }
        // Wraps the last failure seen; failures from earlier subscriptions are only logged.
        throw WeatherException(lastException)
    }

    @Throws(IOException::class, CertificateException::class)
    private fun fetchWeather(context: Context,
                             request: WeatherRequest,
                             subscription: JsonObject,
                             provider: String): JsonObject? {

        // When no API key is available, the literal text NULL is sent instead.
        val key = WeatherProviderBackendKeys.getInstance().getApiKey() ?: "NULL"

        // Locale.US forces a dot as the decimal separator, and %.3f rounds, so 48.85661 becomes
        // 48.857.
        val url = String.format(Locale.US, "https://apps.weatherplugin.example/api/weather?provider=%s&lat=%.3f&lon=%.3f&lang=%s",
                provider, request.latitude, request.longitude, request.lang)

        val call = HttpClient.createWithApiKey(context, url, key) { postJson(subscription) }
        val resp = call.execute()
        val bodyResponse = resp?.run { bodyAsString(strict = false) }
        if (resp?.isSuccessful == true) {
            return try {
                 bodyResponse?.let { JsonUtils.parseJson(it, JsonObject::class.java) }
            } catch (e: Exception) {
                throw IOException("Invalid data from provider")
            }
        } else if (resp?.code == 401) {
            throw CertificateException("Unable to fetch weather: " + bodyResponse)
        }
        // No response or any other failure
        throw IOException("Unable to connect to the backend: $bodyResponse")
    }

}
