/*
 * Builds a Firebase Analytics event. Each setter writes one string parameter into a bundle and
 * returns the event so calls can be chained; send logs the bundle under the event's name.
 */
package org.lansaza.lib.analytics

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * An analytics event: the parameters set on it are logged with it, under its name, when it is
 * sent.
 */
open class AnalyticsEvent(private val context: Context, private val name: String) {

    protected val params = Bundle()

    protected fun put(key: String, value: String?): AnalyticsEvent = apply { params.putString(key, value) }

    fun setApiKey(apiKey: String) = put("api_key", apiKey)

    fun setProvider(provider: String) = put("provider", provider)

    /**
     * Both numbers go into one string, e.g. 48.1,11.5.
     */
    fun setCoordinates(latitude: Double, longitude: Double) = put("coordinates", "$latitude,$longitude")

    fun setLabel(label: String) = put("label", label)

    fun setValue(value: String) = put("value", value)

    /**
     * Logged as the string true or false, not as a boolean.
     */
    fun setSuccess(success: Boolean) = put("success", success.toString())

    open fun send() {
        FirebaseAnalytics.getInstance(context).logEvent(name, params)
    }
}
