package org.lansaza.lib.extensions

import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/**
 * An immutable PendingIntent that starts the activity, one per distinct intent data.
 */
fun Intent.toPendingIntent(context: Context): PendingIntent =
    PendingIntent.getActivity(
        context, (dataString ?: action ?: "").hashCode(), this,
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    )

fun Intent.getPendingIntent(context: Context): PendingIntent = toPendingIntent(context)

/**
 * Sends the action to this app's own receivers.
 */
fun Context.sendAction(action: String) {
    sendBroadcast(Intent(action).setPackage(packageName))
}

fun Context.launchIntent(intent: Intent) = startActivitySafely(intent)
