package org.lansaza.lib.kfile

import java.io.InputStream

/**
 * The content of a kfile with where it came from: the URI it was read from, the package that
 * served it (null for local and sd-card files) and when it last changed, in ms.
 */
class KFileStream(
    val inputStream: InputStream,
    val fileUri: String,
    val sourcePackage: String?,
    val lastModified: Long
)
