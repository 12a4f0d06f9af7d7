/*
 * Builds and opens the content uri of a preset that an app serves. The uri carries the package and
 * the update time as query parameters, plus the archive entry when one is given. openStream opens
 * that uri and, for an entry, moves a zip stream to it.
 */
package org.lansaza.lib.loader.data

import android.content.Context
import android.net.Uri
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.lansaza.lib.extensions.moveToEntry

/**
 * A preset file that an app serves through its content provider ([authority]): `file` under the
 * app's assets, `path` an entry inside that preset archive. The pack's update time makes the uri
 * change when the app is updated.
 */
class PresetSourceUri private constructor(
    private val authority: String,
    private val pkg: String,
    private val file: String,
    private val updateTime: Long,
    private val path: String?
) {
    fun toUri(): Uri = Uri.Builder()
        .scheme("content")
        .authority(authority)
        .path(file)
        .appendQueryParameter("pkg", pkg)
        .appendQueryParameter("t", updateTime.toString())
        .apply { path?.let { appendQueryParameter("path", it) } }
        .build()

    fun getLastModified(context: Context): Long = updateTime

    /**
     * The file, or the entry [path] of the archive when one is given.
     */
    fun openStream(context: Context): InputStream {
        val stream = context.contentResolver.openInputStream(toUri()) ?: throw java.io.FileNotFoundException(toString())
        // The returned ZipInputStream wraps the provider's stream, so closing it closes both.
        return path?.let { ZipInputStream(stream).apply { moveToEntry(it) } } ?: stream
    }

    override fun toString(): String = toUri().toString()

    companion object {
        fun parser(authority: String, pkg: String, file: String, updateTime: Long, path: String? = null) =
            PresetSourceUri(authority, pkg, file, updateTime, path)
    }
}
