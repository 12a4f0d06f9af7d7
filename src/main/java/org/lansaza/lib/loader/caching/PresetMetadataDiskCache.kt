/*
 * Keeps one string value per Uri in a disk LRU cache under the app's external cache directory,
 * keyed by a string built from the Uri's authority, query and path. The cache is opened lazily on
 * the first read or write. Failures on either side are logged and swallowed: readValue then
 * returns null, and writeValue drops the value. The companion hands out a single instance built
 * from a Context.
 */
package org.lansaza.lib.loader.caching

import android.content.Context
import android.net.Uri
import com.bumptech.glide.disklrucache.DiskLruCache
import java.io.File
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.AppUtils
import org.lansaza.lib.utils.LazyWithArg

class PresetMetadataDiskCache(context: Context) {

    /**
     * Opened on first access, so no directory or disk work happens until a value is first read or
     * written.
     */
    private val cache: DiskLruCache by lazy {
        // The version code and CACHE_VERSION are both handed to open along with the directory and the
        // 5 MB size limit.
        val dir = File(context.externalCacheDir, "loader_metadata")
        DiskLruCache.open(dir, AppUtils.getVersionCode(context, context.packageName), CACHE_VERSION.toInt(), CACHE_SIZE)
    }

    fun readValue(uri: Uri): String? {
        val key = keyFor(uri)
        return try {
            // Only value index 0 is used; when get returns no snapshot the safe call yields null.
            cache.get(key)
                ?.getString(0)
        } catch (e: Exception) {
            KLog.warn(logTag(), "Unable to read cache entry $key", e)
            null
        }
    }

    fun writeValue(uri: Uri, value: String) {
        val key = keyFor(uri)
        try {
            val edit = cache.edit(key)

            // Entry is already being edited elsewhere
            if (edit == null) {
                return
            }

            try {
                edit.set(0, value)
                edit.commit()
            } catch (e: Exception) {
                KLog.warn(logTag(), "Unable to write cache key $key", e)
            } finally {
                // Does nothing after a successful commit; if set or commit threw, the edit is
                // aborted so the entry is not left open for editing.
                edit.abortUnlessCommitted()
            }
        } catch (e: Exception) {
            KLog.warn(logTag(), "Unable to edit cache key $key", e)
        }
    }

    companion object : LazyWithArg<PresetMetadataDiskCache, Context>(::PresetMetadataDiskCache) {
        private const val CACHE_SIZE = 5L * 1024L * 1024L
        private const val CACHE_VERSION = 1

        private fun keyFor(uri: Uri): String {
            // The key joins the authority with dots made underscores, then the query and path
            // hashes as unsigned ten-digit numbers. For example, authority "a.b" gives "a_b", and
            // a hash of -1 masked to 4294967295 prints as "4294967295". A Uri with no query gives
            // "0000000000", and with no path the hash of the whole Uri is used.
            val authority = uri.authority?.replace('.', '_') ?: "unknown"
            val query = uri.query?.hashCode()?.toLong()?.and(0xFFFFFFFFL) ?: 0
            val path = (uri.path?.hashCode() ?: uri.hashCode()).toLong().and(0xFFFFFFFFL)
            return String.format("%s_%010d_%010d", authority, query, path)
        }
    }
}
