/*
 * Logs one action event: send stores the action, lets the caller add to the same parameter bundle,
 * then logs it once.
 */
package org.lansaza.lib.analytics

import android.content.Context
import android.os.Bundle

/**
 * An action of a category, sent as an event of that category with the parameters the sender adds.
 */
class AnalyticsActionEvent(context: Context, category: String, private val action: String) :
    AnalyticsEvent(context, category) {

    fun send(addParams: (Bundle) -> Unit) {
        put("action", action)
        addParams(params)
        send()
    }
}
