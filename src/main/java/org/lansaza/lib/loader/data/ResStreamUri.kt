/*
 * Wraps a "res" scheme Uri that names a raw resource in another installed package. The authority
 * holds the package name and the path holds the numeric resource ID. fromResource builds such a
 * Uri and parse wraps any string without checking it. openStream resolves the resource through
 * PackageManager. Equality and hashing follow the wrapped Uri.
 */
package org.lansaza.lib.loader.data

import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import java.io.IOException
import java.io.InputStream

class ResStreamUri private constructor(val uri: Uri) {
    /**
     * Throws on first access when the uri has no authority.
     */
    val pkg by lazy { uri.authority!! }

    /**
     * A path of "/2131755008" gives 2131755008. A missing or non-numeric path gives 0.
     */
    val resId by lazy { uri.path?.substringAfter("/")?.toIntOrNull() ?: 0 }

    @Throws(IOException::class, PackageManager.NameNotFoundException::class)
    fun openStream(context: Context): InputStream {
        val packageManager = context.packageManager
        // A resource ID of 0 is treated as invalid, so the lookup is never attempted.
        return if (resId != 0)
            packageManager.getResourcesForApplication(pkg).openRawResource(resId)
        else throw IOException("invalid resource ID")
    }

    override fun equals(other: Any?): Boolean {
        return (other as? ResStreamUri)?.uri == uri
    }

    override fun hashCode(): Int {
        return uri.hashCode()
    }

    override fun toString(): String {
        return uri.toString()
    }

    companion object {

        private const val SCHEME = "res"

        fun fromResource(pkg: String, resId: Int): ResStreamUri =
            ResStreamUri(
                Uri.Builder()
                    .scheme(SCHEME)
                    .authority(pkg)
                    .path(resId.toString())
                    .build()
            )

        /**
         * Does not check the scheme. Callers can test a string with isResUri first.
         */
        fun parse(uri: String): ResStreamUri = ResStreamUri(Uri.parse(uri))

        fun isResUri(uri: String?): Boolean {
            return try {
                // A null or unparsable string makes parse throw, which is caught and reported as
                // false.
                Uri.parse(uri).scheme == SCHEME
            } catch (e: Exception) {
                false
            }
        }
    }
}
