/*
 * Produces Drawables for parsed content URIs whose provider is "icon", using the same parse-once
 * and broker-lookup scheme as the bitmap source. The factory selects and creates instances.
 * loadContent dispatches on the URI type to the complication or notification broker, then turns
 * the returned icon into a Drawable with loadDrawable(context). Unserved cases end in IOException.
 */
package org.lansaza.lib.content.source

import android.content.Context
import android.graphics.drawable.Drawable

import java.io.IOException

import org.lansaza.lib.ContentUri
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.brokers.Broker
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.ComplicationBroker
import org.lansaza.lib.brokers.NotificationBroker
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.MathUtils
import org.lansaza.watch.WatchComplicationType

class ParceledIconSource private constructor(
    uri: String,
    private val kContext: KContext?
) : ContentSource<Drawable>(uri) {

    // Parse only once
    private val parsedUri = ContentUri.Builder(uri).build()

    /**
     * Uses the broker from kContext when one exists, otherwise the BrokerManager instance for the
     * Context.
     */
    private fun resolveBroker(context: Context, type: BrokerType): Broker {
        return kContext?.getBroker(type) ?: BrokerManager.getInstance(context).getBroker(type)
    }

    override fun isAvailable(context: Context): Boolean {
        return true
    }

    override fun isSynchronous(context: Context): Boolean {
        return false
    }

    override fun getContentClass(): Class<Drawable> {
        return Drawable::class.java
    }

    /**
     * Returns path segment 0 as a number only for notification URIs and 0 otherwise. A segment
     * that cannot be parsed is logged and also gives 0.
     */
    override fun getNotificationId(context: Context): Long {
        return try {
            var notifId = 0L;
            if (parsedUri.type == "notification") {
                notifId = parsedUri.getPathSegment(0).toLong()
            }
            notifId
        } catch (e: Exception) {
            KLog.w(logTag, "Unable to parse uri: $this")
            0
        }
    }

    override fun isAnimated(): Boolean {
        return false
    }

    @Throws(IOException::class)
    override fun loadContent(
        context: Context,
        options: SourceOptions
    ): Drawable? {
        val pathSegments = parsedUri.toUri().pathSegments
        when (parsedUri.type) {
            "complication" -> {
                // A missing or non-integer segment 2 throws IOException before any broker is
                // resolved.
                val complicationId = pathSegments?.getOrNull(2)?.toIntOrNull()
                    ?: throw IOException("Invalid complication ID: $parsedUri")
                // Trimming and uppercasing let " icon" match ICON. Unknown names map to null and
                // then IOException.
                val type = pathSegments.getOrNull(3)?.trim()?.uppercase()?.let {
                    try {
                        WatchComplicationType.valueOf(it)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                } ?: throw IOException("Invalid complication Type: $parsedUri")

                val broker = resolveBroker(context, BrokerType.COMPLICATION) as ComplicationBroker
                // Only ICON returns; a null icon from the broker becomes a null result through ?.
                // rather than an exception. Other types fall through to the final IOException.
                when (type) {
                    WatchComplicationType.ICON -> {
                        return broker.getComplicationIcon(complicationId)?.loadDrawable(context)
                    }
                    else -> {
                        // Do nothing
                    }
                }
            }

            "notification" -> {
                // Any failure in this branch, including missing path segments or a failed cast, is
                // rethrown wrapped in IOException.
                try {
                    val broker =
                        resolveBroker(context, BrokerType.NOTIFICATION) as NotificationBroker
                    val type = pathSegments[2]
                    val fullKey = pathSegments[3]
                    // For example, "s42" gives tag = true and key "42", while "42" gives tag =
                    // false.
                    val tag = fullKey.startsWith("s")
                    val key = fullKey.removePrefix("s")
                    val id = MathUtils.toInt(key)

                    // "small" uses only the regular notification icon and throws IOException if it
                    // is null.
                    return if ("small" == type) {
                        val icon = broker.getNotificationIcon(id, tag)
                            ?: throw IOException("Unable to open icon for: $parsedUri")
                        icon.loadDrawable(context)
                    } else {
                        // Any other type prefers the large icon and falls back to the regular
                        // icon. It throws IOException only when both are null.
                        val privateImage = broker.getNotificationLargeIcon(id, tag)
                        if (privateImage != null) {
                            privateImage
                        } else {
                            val icon = broker.getNotificationIcon(id, tag)
                                ?: throw IOException("Unable to open icon for: $parsedUri")
                            icon
                        }.loadDrawable(context)
                    }
                } catch (e: Exception) {
                    throw IOException(e)
                }
            }
        }

        throw IOException("Unsupported parceled drawable: ${parsedUri.toUriString()}")
    }

    class ParceledIconSourceFactory : ContentSource.ContentSourceFactory() {
        override fun create(uri: String, kContext: KContext?): ContentSource<*> {
            return ParceledIconSource(uri, kContext)
        }

        override fun canHandle(uri: String): Boolean {
            // Accepts only Kuri strings whose provider is "icon", parsing the URI again on each
            // call.
            return ContentUri.isKuriString(uri) &&
                    ContentUri.Builder(uri).build().provider == "icon"
        }
    }
}
