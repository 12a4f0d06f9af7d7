package org.lansaza.lib.extensions

import android.net.Uri

/**
 * The text as a URI string when it parses to a URI with a scheme, null otherwise.
 */
fun String.toUriStringOrNull(): String? =
    trim().takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }?.takeIf { it.scheme != null }?.toString()
