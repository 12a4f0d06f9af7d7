/*
 * Intent helpers: immutable PendingIntents for activities, broadcasts and launches limited to this
 * app, and parsing a link string into an intent.
 */
package org.lansaza.lib.extensions

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import java.net.URISyntaxException

/**
 * An immutable PendingIntent that starts the activity, one per distinct intent data.
 */
fun Intent.toPendingIntent(context: Context): PendingIntent =
    PendingIntent.getActivity(
        context, (dataString ?: action ?: "").hashCode(), this,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

/**
 * Same PendingIntent as toPendingIntent, under another name.
 */
fun Intent.getPendingIntent(context: Context): PendingIntent = toPendingIntent(context)

/**
 * Sends the action to this app's own receivers.
 */
fun Context.sendAction(action: String) {
    sendBroadcast(Intent(action).setPackage(packageName))
}

fun Context.launchIntent(intent: Intent) = startActivitySafely(intent)

object IntentUtils {

    /**
     * The intent of a link: an "intent:" URI as it is written, any other URI viewed, null for a
     * blank or unparseable one.
     */
    @JvmStatic
    fun toIntent(uri: String?): Intent? {
        // Null, empty and whitespace-only input all return null before any parsing; "  " trims to
        // "" and gives null.
        val text = uri?.trim().takeUnless { it.isNullOrEmpty() } ?: return null
        return try {
            // Both the full "intent:" form and a bare "#Intent;" fragment go through the
            // intent-scheme parser.
            if (text.startsWith("intent:") || text.startsWith("#Intent;")) {
                Intent.parseUri(text, Intent.URI_INTENT_SCHEME)
            } else {
                // Uri.parse does no validation, so any other text becomes a VIEW intent; only
                // parseUri can raise the exception caught below.
                Intent(Intent.ACTION_VIEW, Uri.parse(text))
            }
        } catch (e: URISyntaxException) {
            null
        }
    }
}
