/*
 * Produces Bitmaps for parsed content URIs whose provider is "bitmap" by asking brokers for them
 * rather than decoding data. The factory's canHandle selects the URIs, and create builds the
 * source. The source parses its URI once into parsedUri, which both loadContent and
 * getNotificationId read. loadContent dispatches on the URI type to a complication, music or
 * notification broker and throws IOException for any case it does not serve.
 */
package org.lansaza.lib.content.source

import android.content.Context
import android.graphics.Bitmap

import java.io.IOException

import org.lansaza.lib.ContentUri
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.brokers.Broker
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.ComplicationBroker
import org.lansaza.lib.brokers.MusicBroker
import org.lansaza.lib.brokers.NotificationBroker
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.MathUtils
import org.lansaza.watch.WatchComplicationType

class ParceledBitmapSource private constructor(
    uri: String,
    private val kContext: KContext?
) : ContentSource<Bitmap>(uri) {

    // Parse only once
    private val parsedUri = ContentUri.Builder(uri).build()

    /**
     * Prefers the broker held by kContext. When kContext is null or yields no broker, it falls
     * back to the BrokerManager instance for the given Context.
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

    override fun getContentClass(): Class<Bitmap> {
        return Bitmap::class.java
    }

    /**
     * Notification URIs yield the number in path segment 0, and every other type yields 0. A
     * segment that toLong rejects, such as "abc", is logged as a warning and also yields 0.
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
    ): Bitmap? {
        val pathSegments = parsedUri.toUri().pathSegments
        when (parsedUri.type) {
            "complication" -> {
                // Segment 2 must be an integer such as "7"; a missing or non-numeric segment
                // throws IOException.
                val complicationId = pathSegments?.getOrNull(2)?.toIntOrNull()
                    ?: throw IOException("Invalid complication ID: $parsedUri")
                // Segment 3 is trimmed and uppercased, so " simg" matches SIMG. An unknown name
                // makes valueOf throw, which becomes null and then IOException.
                val type = pathSegments.getOrNull(3)?.trim()?.uppercase()?.let {
                    try {
                        WatchComplicationType.valueOf(it)
                    } catch (e: IllegalArgumentException) {
                        null
                    }
                } ?: throw IOException("Invalid complication Type: $parsedUri")

                val broker = resolveBroker(context, BrokerType.COMPLICATION) as ComplicationBroker
                // Only SIMG and LIMG return here; any other valid type reaches the
                // unsupported-bitmap IOException at the end.
                when (type) {
                    WatchComplicationType.SIMG -> {
                        return broker.getComplicationSmallImage(complicationId)
                    }
                    WatchComplicationType.LIMG -> {
                        return broker.getComplicationLargeImage(complicationId)
                    }
                    else -> {
                        // Do nothing
                    }
                }
            }

            "music" -> {
                val broker = resolveBroker(context, BrokerType.MUSIC) as MusicBroker
                return broker.getCoverArt()
            }

            "notification" -> {
                val type = pathSegments[2]
                val fullKey = pathSegments[3]
                // A leading "s" sets the tag flag: "s42" gives tag = true and key "42", while "42"
                // gives tag = false and the same key.
                val tag = fullKey.startsWith("s")
                val key = fullKey.removePrefix("s")
                val id = MathUtils.toInt(key)

                // Only the "large" variant is served; any other type falls through to the final
                // IOException.
                if ("large" == type) {
                    val broker =
                        resolveBroker(context, BrokerType.NOTIFICATION) as NotificationBroker
                    return broker.getNotificationBitmap(id, tag)
                }
            }
        }
        throw IOException("Unsupported parceled bitmap: $parsedUri")
    }

    class ParceledBitmapSourceFactory : ContentSource.ContentSourceFactory() {
        override fun create(uri: String, kContext: KContext?): ContentSource<*> {
            return ParceledBitmapSource(uri, kContext)
        }

        /**
         * Parses the URI afresh on every call because the factory keeps no state.
         */
        override fun canHandle(uri: String): Boolean {
            return ContentUri.isKuriString(uri) &&
                    ContentUri.Builder(uri).build().provider == "bitmap"
        }
    }

}
