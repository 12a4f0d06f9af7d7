/*
 * Holds a widget's title, pixel size and grid size as fromCursor reads them from a cursor row.
 */
package org.lansaza.lib.widget

import android.database.Cursor

/**
 * What the config provider tells of a home screen widget: its title, size in pixels and grid.
 */
data class WidgetInfo(
    val widgetId: Int,
    val title: String,
    val widthPx: Int,
    val heightPx: Int,
    val gridColumns: Int,
    val gridRows: Int
) {
    companion object {
        /**
         * Reads the cursor's first row, columns named as the fields, and closes it; a null or
         * empty cursor gives an untitled widget of no size.
         */
        @JvmStatic
        fun fromCursor(cursor: Cursor?, widgetId: Int): WidgetInfo = cursor?.use {
            // use closes the cursor on every path, including this early return and any exception.
            if (!it.moveToFirst()) return@use null
            // A missing column gives 0, or an empty title below, instead of failing.
            fun int(name: String) = it.getColumnIndex(name).takeIf { i -> i >= 0 }?.let { i -> it.getInt(i) } ?: 0
            WidgetInfo(
                widgetId,
                it.getColumnIndex("title").takeIf { i -> i >= 0 }?.let { i -> it.getString(i) } ?: "",
                int("widthPx"), int("heightPx"), int("gridColumns"), int("gridRows")
            )
        } ?: WidgetInfo(widgetId, "", 0, 0, 0, 0)
    }
}
