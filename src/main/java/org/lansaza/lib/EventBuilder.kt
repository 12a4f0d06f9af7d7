/*
 * Adds string parameters to an AnalyticsEvent through chained setters that return the event
 * itself; booleans are stored as true or false. The nested Builder is a separate AnalyticsEvent
 * with category and action keys. Its send may log the name and params before handing over to the
 * normal send.
 */
package org.lansaza.lib

import android.content.Context
import org.lansaza.lib.analytics.AnalyticsEvent

/**
 * An analytics event about data the app fetched: where from, and whether online.
 */
class EventBuilder(context: Context, name: String) : AnalyticsEvent(context, name) {

    fun setOnline(online: Boolean) = apply { put("online", online.toString()) }

    fun setSource(source: String) = apply { put("source", source) }

    /**
     * An event by category and action; a silent one is sent without a log line.
     */
    class Builder(context: Context, private val name: String) : AnalyticsEvent(context, name) {

        private var silent = false

        fun setSilent(silent: Boolean) = apply { this.silent = silent }

        fun setCategory(category: String) = apply { put("category", category) }

        fun setAction(action: String) = apply { put("action", action) }

        /**
         * Logging happens before super.send, so the log line shows the params exactly as they are
         * sent.
         */
        override fun send() {
            if (!silent) {
                KLog.d(KLog.makeLogTag(EventBuilder::class.java), "Event $name: $params")
            }
            super.send()
        }
    }
}
