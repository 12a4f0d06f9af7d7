/*
 * Provides widget settings plus two companion helpers. One lists this app's widget ids through
 * AppWidgetManager, and the other queries a content provider for one widget's info. Orientation,
 * size mode and update mode are parsed once from their stored names, cached, and cleared by
 * reload. An unknown name falls back to a default with a warning. The update-when-off flag is read
 * on every access.
 */
package org.lansaza.config

import android.appwidget.AppWidgetManager
import android.content.Context
import android.net.Uri
import org.lansaza.config.provider.CachedConfigProvider
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.options.WidgetOrientation
import org.lansaza.lib.options.WidgetSizeMode
import org.lansaza.lib.options.WidgetUpdateMode
import org.lansaza.lib.utils.LazyWithArg
import org.lansaza.lib.widget.WidgetInfo

class WidgetConfig private constructor(c: Context) : CachedConfigProvider(c, true) {

    companion object : LazyWithArg<WidgetConfig, Context>(::WidgetConfig) {
        const val ORIENTATION_KEY = "settings_widgetorientation"
        const val UPDATE_MODE_KEY = "settings_widgetupdate"
        const val SIZE_MODE_KEY = "settings_widgetsize"
        const val UPDATE_WHEN_OFF_KEY = "settings_updatewhenoff"

        /**
         * Holds the result of the last successful fetch. It starts empty and is shared by all
         * callers.
         */
        private var cachedWidgetIds: List<Int> = emptyList()

        @JvmStatic
        fun fetchWidgetIds(context: Context): List<Int> {
            try {
                val newIds = ArrayList<Int>()
                val wm = AppWidgetManager.getInstance(context)
                for (info in wm.installedProviders) {
                    // Only providers from this package count, so widgets belonging to other apps
                    // are never included.
                    if (info?.provider?.packageName == context.packageName) {
                        for (i in wm.getAppWidgetIds(info.provider)) {
                            newIds.add(i)
                        }
                    }
                }
                cachedWidgetIds = newIds.toList()
            } catch (e: Exception) {
                KLog.error(logTag(), "Unable to get Widget List!", e)
            }
            // After a failure the previous list is returned unchanged, which is empty if no fetch
            // has succeeded yet.
            return cachedWidgetIds
        }

        @JvmStatic
        fun widgetInfoFor(context: Context, widgetId: Int): WidgetInfo {
            // The URI points at the "info" path for the widget preset variant with this widget id.
            val infoUri = Uri.parse(PresetUris.uriFor(
                context,
                EnvConfig(PresetVariant.widget.name, widgetId),
                "info"
            ))
            val cursor = context.contentResolver.query(infoUri, null, null, null, null)
            // The query can return a null cursor, and it is passed straight to
            // WidgetInfo.fromCursor either way.
            return WidgetInfo.fromCursor(cursor, widgetId)
        }
    }

    private var cachedOrientation: Int? = null
    private var cachedSizeMode: WidgetSizeMode? = null
    private var cachedUpdateMode: WidgetUpdateMode? = null

    override fun reload() {
        cachedOrientation = null
        cachedSizeMode = null
        cachedUpdateMode = null
    }

    val orientation: Int
        get() {
            if (cachedOrientation == null) {
                val orientString = getString(ORIENTATION_KEY, "DEFAULT")
                // getOrientation turns the enum into an Int, and the cache holds that Int rather
                // than the enum.
                cachedOrientation = try {
                    WidgetOrientation.valueOf(orientString)
                } catch (e: Exception) {
                    KLog.warn(logTag(), "Cant get widget orientation setting, using default")
                    WidgetOrientation.DEFAULT
                }.getOrientation(context)
            }
            // The configuration orientation is used only while the cache is still null.
            return cachedOrientation
                ?: context.resources.configuration.orientation
        }

    val sizeMode: WidgetSizeMode
        get() {
            if (cachedSizeMode == null) {
                // A missing size setting reads as "LOCK", which parses to LOCK.
                val sizeString = getString(SIZE_MODE_KEY, "LOCK")
                cachedSizeMode = try {
                    WidgetSizeMode.valueOf(sizeString)
                } catch (e: Exception) {
                    KLog.warn(logTag(), "Cant get widget orientation setting, returning default")
                    WidgetSizeMode.LOCK
                }
            }
            return cachedSizeMode ?: WidgetSizeMode.LOCK
        }

    val updateMode: WidgetUpdateMode
        get() {
            if (cachedUpdateMode == null) {
                val updateString = getString(UPDATE_MODE_KEY, "DEFAULT")
                cachedUpdateMode = try {
                    WidgetUpdateMode.valueOf(updateString)
                } catch (e: Exception) {
                    KLog.warn(logTag(), "Unable to get widget orientation setting, returning default")
                    WidgetUpdateMode.DEFAULT
                }
            }
            return cachedUpdateMode ?: WidgetUpdateMode.DEFAULT
        }

    val isUpdateWhenOff: Boolean
        get() {
            // True only for a stored "true" in any case; a missing value gives false.
            return getString(UPDATE_WHEN_OFF_KEY, null).equals("true", ignoreCase = true)
        }
}
