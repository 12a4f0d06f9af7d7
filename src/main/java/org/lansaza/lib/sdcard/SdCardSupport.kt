/*
 * Maps an authority's trailing number to one of the readable persisted tree grants, so callers
 * must agree on the grant order.
 */
package org.lansaza.lib.sdcard

import android.content.Context
import android.net.Uri

/**
 * Access to the folders the user granted through the storage access framework (an sd-card or any
 * other document tree). Each granted tree, in the order the system lists them, is served as the
 * kfile authority [org.lansaza.lib.KFile.getSdCardAuthority] of its index.
 */
object SdCardSupport {

    /**
     * True when at least one tree can be read.
     */
    @JvmStatic
    operator fun get(context: Context): Boolean = getTrees(context).isNotEmpty()

    /**
     * Only grants with read permission count, and the list is rebuilt on every call, so indexes
     * shift when a grant is revoked.
     */
    @JvmStatic
    fun getTrees(context: Context): List<Uri> =
        context.contentResolver.persistedUriPermissions.filter { it.isReadPermission }.map { it.uri }

    /**
     * The tree served under the authority, null when the authority is not an sd-card one or its
     * tree is gone.
     */
    @JvmStatic
    fun getTree(context: Context, authority: String): Uri? {
        // For "a.b.2" the index is 2, the third tree; a non-numeric or negative tail, or an index
        // past the list's end, gives null.
        val index = authority.substringAfterLast('.').toIntOrNull() ?: return null
        return getTrees(context).getOrNull(index)
    }
}
