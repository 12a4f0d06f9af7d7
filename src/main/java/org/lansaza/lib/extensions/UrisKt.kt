/*
 * URI helpers: a display name through the content resolver with path fallbacks, and checking that
 * text parses as a URI with a scheme.
 */
package org.lansaza.lib.extensions

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns

/**
 * The name the provider shows for the document, else the last segment of its path ("" for none).
 */
fun Uri.getName(context: Context): String {
    // Any exception from the query, for example a missing permission, falls back to the path
    // segment.
    val displayName = try {
        context.contentResolver.query(this, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            // Only the first row is read, and a null name there also falls back.
            if (it.moveToFirst() && !it.isNull(0)) it.getString(0) else null
        }
    } catch (e: Exception) {
        null
    }
    return displayName ?: lastPathSegment ?: ""
}

/**
 * The text as a URI string when it parses to a URI with a scheme, null otherwise.
 */
fun String.toUriStringOrNull(): String? =
    trim().takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }?.takeIf { it.scheme != null }?.toString()
