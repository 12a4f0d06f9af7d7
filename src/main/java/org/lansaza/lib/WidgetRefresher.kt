/*
 * Sends an update broadcast carrying widget ids to each of the app's own installed widget
 * providers so that they redraw. Providers from other packages are skipped.
 */
package org.lansaza.lib

import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent

/**
 * Asks the app's own widget providers to redraw all their widgets.
 */
class WidgetRefresher private constructor() {

    companion object {

        /**
         * @param force also refresh providers whose widgets were never placed (at boot, when the
         * launcher may not have restored its ids yet)
         */
        @JvmStatic
        fun refresh(context: Context, force: Boolean) {
            // Returns without doing anything when no widget manager is available.
            val manager = AppWidgetManager.getInstance(context) ?: return
            for (provider in manager.installedProviders.filter { it.provider.packageName == context.packageName }) {
                val ids = manager.getAppWidgetIds(provider.provider)
                // With force, a provider that has no ids still gets the broadcast, with an empty
                // id array.
                if (ids.isEmpty() && !force) continue
                context.sendBroadcast(
                    Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                        .setComponent(provider.provider)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
                )
            }
        }
    }
}
