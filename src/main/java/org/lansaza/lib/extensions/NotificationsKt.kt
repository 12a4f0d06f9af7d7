/*
 * Notification.Builder helpers that return the builder so calls can be chained, including one that
 * picks the content-view setter by API level.
 */
package org.lansaza.lib.extensions

import android.app.Notification
import android.os.Build
import android.widget.RemoteViews

/**
 * The custom content view on API 24+, the whole content view before it; null keeps the standard
 * layout.
 */
fun setCustomContentView(builder: Notification.Builder, views: RemoteViews?): Notification.Builder =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) builder.setCustomContentView(views) else builder.setContent(views)

fun setOngoing(builder: Notification.Builder, ongoing: Boolean): Notification.Builder = builder.setOngoing(ongoing)

/**
 * Actions are added in array order; an empty array leaves the builder unchanged.
 */
fun Notification.Builder.addActions(actions: Array<Notification.Action>): Notification.Builder =
    apply { actions.forEach { addAction(it) } }
