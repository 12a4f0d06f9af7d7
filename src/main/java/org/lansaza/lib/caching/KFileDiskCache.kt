package org.lansaza.lib.caching

import android.content.Context
import android.net.Uri
import android.util.LruCache
import com.bumptech.glide.disklrucache.DiskLruCache
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.ZipInputStream
import kotlin.math.pow
import org.apache.commons.io.FileUtils
import org.apache.commons.io.IOUtils
import org.apache.commons.lang3.StringUtils
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KFile
import org.lansaza.lib.KLog
import org.lansaza.lib.ModuleResource
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.AppUtils

/**
 * Disk based cache for KFile contents, using the unique id of each KFile as the entry key.
 *
 * @see DiskLruCache
 * @see ZipInputStream
 */
class KFileDiskCache private constructor(directory: File, maxSize: Long) : Closeable {
    /**
     * Each entry holds VALUE_COUNT values, addressed by the INDEX_ constants 0 to 5.
     */
    @Transient
    private val diskCache: DiskLruCache =
        DiskLruCache.open(directory, APP_VERSION, VALUE_COUNT, maxSize)


    /**
     * Returns the newest modification time of the targeted KFile from the cache, if any.
     *
     * @param file the KFile file
     * @return the (hopefully) newest modification time
     * @see .preload
     */
    fun getCachedTime(file: KFile): Long {
        val entry = entryCache.get(file.uniqueId) ?: loadEntry(file)
        // A file that was never cached reports 0.
        return entry?.cachedTime ?: 0
    }

    /**
     * A fast way to initialize the disk cache scanning all child entries of a k file entry.
     * This will cut the future read times of the targeted file.
     *
     * @param context System Context
     * @param file The k file entry
     * @see .getCachedTime
     */
    @Throws(IOException::class)
    fun preload(context: Context, file: KFile) {
        // Root of the archive: same authority and archive, with no inner path.
        val basePath = KFile.Builder()
            .setAuthority(file.authority)
            .setArchive(file.archive)
            .build()
        val fileVariant = PresetVariant.fromUri(basePath.uriString)
        val presetPath = KFile.Builder(basePath)
            .appendPath(fileVariant.presetFileName)
            .build()
        // Only the preset file's entry decides whether the whole archive is extracted again.
        val presetEntry = loadEntry(presetPath)
        val expired = presetEntry == null || presetEntry.isStale(context)
        val itemsToVerify = ArrayList<KFile>()
        var editor: DiskLruCache.Editor? = null
        if (expired) {
            KLog.debug(logTag(this), "Preload: %s [%s]", file, if (presetEntry == null) "new" else "expired")
            var zip: ZipInputStream? = null
            try {
                val content = basePath.openStream(context)
                zip = ZipInputStream(content.inputStream)
                while (true) {
                    val ze = zip.nextEntry ?: break
                    val kFile = KFile.Builder(basePath).appendPath(ze.name).build()
                    // Komponent entries are collected here and preloaded recursively once this
                    // archive is done.
                    if (PresetVariant.fromUri(kFile.uriString) == PresetVariant.komponent()) {
                        itemsToVerify.add(kFile)
                    }
                    val entry = kFile.uniqueId
                    KLog.verbose(logTag(this), "Preload: %s", entry)
                    // A null editor means the key is already being edited; that entry is skipped
                    // and its data is not written.
                    editor = diskCache.edit(entry)
                    if (editor != null) {
                        FileUtils.openOutputStream(editor.getFile(INDEX_FILE)).use { outputStream -> IOUtils.copy(zip, outputStream) }
                        // Every archive entry stores the URI of the file passed to preload, and
                        // shares the archive's path, package and timestamp, so staleness is judged
                        // against the archive as a whole.
                        editor.set(INDEX_FILE_URI, file.uriString)
                        editor.set(INDEX_FILE_PATH, content.fileUri)
                        editor.set(INDEX_SOURCE_PKG, content.sourcePackage)
                        editor.set(
                            INDEX_LAST_MODIFIED,
                            content.lastModified.toString()
                        )
                        editor.set(
                            INDEX_WRITE_TIME,
                            System.currentTimeMillis().toString()
                        )
                        editor.commit()
                    }

                    // Drops the in-memory copy so the next read rebuilds it from the new disk
                    // data.
                    entryCache.remove(entry)
                }
            } catch (e: IOException) {
                KLog.error(logTag(this), "Unable to read data from preset: $basePath", e)
            }

            try {
                editor?.abortUnlessCommitted()
                zip?.close()
            } catch (_: Exception) {

            }
        }

        for (kFile in itemsToVerify) {
            preload(context, kFile)
        }
    }

    /**
     * The same for a resource in the form presets store it.
     */
    @Throws(IOException::class)
    fun preload(context: Context, resource: ModuleResource) =
        preload(context, KFile.Builder(resource.toUriString()).build())

    fun isRetryBlocked(file: KFile): Boolean {
        val kFileId = file.uniqueId
        if (retryStates.containsKey(kFileId)) {
            val retryBackoff = retryStates[kFileId]
            if (retryBackoff?.isBackingOff() != true) {
                return true
            }
        }
        return false
    }

    @Throws(IOException::class)
    override fun close() {
        diskCache.close()
    }

    /**
     * Checks whether the KFile supplied exists in the cache and is older than the KFile file.
     *
     * @param context Android context
     * @param file    Target KFile
     * @return true if expired, false otherwise
     */
    fun isExpired(context: Context, file: KFile): Boolean {
        val entry = loadEntry(file)
        // An entry that is not cached is never reported as expired.
        return entry?.isStale(context) ?: false
    }

    /**
     * Gets a previously cache [File] associated with the provided KFile. If does not exist or there is
     * an error, than it returns null
     *
     * @param file the KFile pointer
     * @return the destination file
     */
    fun fetchFile(context: Context, file: KFile): File? {
        val kFileId = file.uniqueId

        var editor: DiskLruCache.Editor? = null
        var inputStream: InputStream? = null
        try {
            // A file with a recorded failure returns null until lastAttempt plus 2^attempts
            // seconds has passed, and no fetch is attempted meanwhile.
            if (retryStates.containsKey(kFileId)) {
                val retryBackoff = retryStates[kFileId]
                //Check last retry time to backoff
                if (!retryBackoff!!.isBackingOff()) {
                    return null
                }
            }
            KLog.verbose(logTag(this), "Reloading: %s", kFileId)

            // With a null editor the method falls through to return null without recording a
            // failure.
            editor = diskCache.edit(kFileId)
            if (editor != null) {
                val cacheFile = editor.getFile(INDEX_FILE)
                val kFileContent = file.openStream(context)
                inputStream = kFileContent.inputStream
                FileUtils.copyToFile(inputStream, cacheFile)
                try {
                    inputStream.close()
                } catch (_: Exception) {
                }
                editor.set(INDEX_FILE_URI, file.uriString)
                editor.set(INDEX_FILE_PATH, kFileContent.fileUri)
                editor.set(INDEX_SOURCE_PKG, kFileContent.sourcePackage)
                editor.set(INDEX_LAST_MODIFIED, kFileContent.lastModified.toString())
                editor.set(INDEX_WRITE_TIME, System.currentTimeMillis().toString())
                editor.commit()
                // A successful fetch clears the backoff state and the stale in-memory copy.
                retryStates.remove(kFileId)
                entryCache.remove(kFileId)

                return diskCache.get(kFileId).getFile(INDEX_FILE)
            }
        } catch (e: IOException) {
            //On error, increase the error count, this should delay future retries
            if (!retryStates.containsKey(kFileId)) {
                // The first failure creates the state with attempts at 1, so fetches stay
                // suppressed for 2 seconds; each later failure doubles the wait (4, 8, 16
                // seconds).
                retryStates[kFileId] = RetryBackoff()
            } else {
                retryStates[kFileId]!!.recordAttempt()
            }

            KLog.warn(
                logTag(this),
                "Cache get failed for " + kFileId + ": " + e.message + ", retry: " + retryStates[kFileId]?.retrySeconds + " secs"
            )
        }

        // Reached after a failure or a null editor; cleanup errors are ignored.
        try {
            editor?.abortUnlessCommitted()
            inputStream?.close()
        } catch (_: Exception) {
        }

        return null
    }

    /**
     * Finds the file associated with the KFile object
     *
     * @param file  target KFile
     * @param force if TRUE, it will force a cache refetch if cache entry is old, FALSE then only if is not there
     * @return the file
     */
    fun getCachedFile(context: Context, file: KFile, force: Boolean): File? {
        val entryKey = file.uniqueId
        var cache: File? = null
        try {
            val snapshot = diskCache.get(entryKey)
            // This is snapshot == null || (force && expired). Without force, a missing entry
            // is fetched and a stale entry is returned as is.
            if (snapshot == null || force && isExpired(context, file)) {
                cache = fetchFile(context, file)
            } else {
                cache = snapshot.getFile(INDEX_FILE)
            }
        } catch (_: IOException) {
        }

        return cache
    }

    /**
     * Loads the cached entry of the supplied KFile, refreshing the in-memory copy when the cached file changed
     *
     * @param file target KFile
     * @return the cached entry or null if not cached
     */
    private fun loadEntry(file: KFile): Entry? {
        val fileKey = file.uniqueId
        try {
            val snapshot = diskCache.get(fileKey)
            // The data file's modification time acts as the entry version; 0 means there is no
            // usable entry.
            val cachedTime = getLastModified(snapshot)
            if (cachedTime != 0L) {
                // Here getLastModified > 0, so snapshot != null
                val entry = entryCache.get(fileKey)
                // The in-memory copy is rebuilt whenever the data file changed after it was
                // created.
                if (entry == null || entry.cachedTime != cachedTime) {
                    val newEntry = Entry(snapshot!!, cachedTime)
                    entryCache.put(fileKey, newEntry)
                    return newEntry
                } else {
                    return entry
                }
            } else {
                entryCache.remove(fileKey)
            }
        } catch (_: IOException) {
        }

        return null
    }

    private class RetryBackoff {

        private var lastAttempt: Long = 0

        private var attempts: Int = 0

        /**
         * For example, attempts = 3 gives lastAttempt + 8000 ms.
         */
        val retryTime: Long
            get() = lastAttempt + (2.0.pow(attempts.toDouble())).toInt() * 1000

        /**
         * Returns the number of seconds to wait before retrying.
         * Implements exponential backoff: delay = 2^attempts * 1000ms
         */
        val retrySeconds: Int
            get() {
                val backoffExponent = (2.0.pow(attempts.toDouble())).toInt()
                // Multiplying and dividing by 1000 cancel out, so this is 2^attempts, e.g. 2
                // seconds for attempts = 1.
                return backoffExponent * 1000 / 1000
            }

        /**
         * Creating the state counts as the first failed attempt.
         */
        init {
            this.lastAttempt = System.currentTimeMillis()
            this.attempts = 1
        }

        fun recordAttempt() {
            lastAttempt = System.currentTimeMillis()
            attempts++
        }

        fun isBackingOff(): Boolean {
            return System.currentTimeMillis() > retryTime
        }
    }

    private class Entry {
        private val fileUri: String
        private val file: File?
        private val sourcePkg: String
        private val sourceTimestamp: Long

        val cachedTime: Long

        /**
         * Once set, this stays true for the life of the entry, and no further checks are made.
         */
        private var stale = false

        private val fileLazy by lazy {
            KFile.Builder(fileUri).build()
        }

        constructor(snapshot: DiskLruCache.Value, cachedTime: Long) {
            this.cachedTime = cachedTime
            this.fileUri = snapshot.getString(INDEX_FILE_URI)
            // A missing timestamp is treated as 0.
            this.sourceTimestamp = (snapshot.getString(INDEX_LAST_MODIFIED) ?: "0").toLong()
            val pathUriString = snapshot.getString(INDEX_FILE_PATH)
            // Only the path part of the stored URI is kept; this is null when the URI has none.
            this.file = pathUriString?.let { uriString ->
                Uri.parse(uriString).path?.let {
                    File(
                        it
                    )
                }
            }
            this.sourcePkg = snapshot.getString(INDEX_SOURCE_PKG)
        }

        fun isStale(context: Context): Boolean {
            if (stale) {
                return true
            }
            var stale = false

            // For a local source, the entry is stale when the file was modified after the recorded
            // timestamp.
            if (file != null) {
                if (sourceTimestamp < file.lastModified()) {
                    stale = true
                }
                if (stale) {
                    this.stale = true
                    logTag(this)
                }
            } else if (!StringUtils.isEmpty(sourcePkg) && sourceTimestamp != 0L) {
                val sourceVersion =
                    AppUtils.getVersionCode(context, sourcePkg)
                if (sourceVersion != 0 && sourceTimestamp < sourceVersion) {
                    stale = true
                }
                if (stale) {
                    this.stale = true
                    logTag(this)
                }
            }

            return stale
        }

        fun getFile() = fileLazy
    }

    companion object {
        /**
         * These maps are shared by every instance for the life of the process.
         */
        private val retryStates = ConcurrentHashMap<String, RetryBackoff>()

        /**
         * Holds at most 200 parsed entries in memory.
         */
        private val entryCache = LruCache<String, Entry>(200)

        private const val INDEX_FILE = 0
        private const val INDEX_FILE_URI = 1
        private const val INDEX_FILE_PATH = 2
        private const val INDEX_SOURCE_PKG = 3
        private const val INDEX_LAST_MODIFIED = 4
        private const val INDEX_WRITE_TIME = 5
        private const val APP_VERSION = 2
        /**
         * This must cover every INDEX_ constant.
         */
        private const val VALUE_COUNT = 6
        /**
         * 100 * 1024 * 1024 = 104,857,600 bytes.
         */
        private const val MAX_SIZE_BYTES: Long = 100 * 1024 * 1024 // 100 Mb
        private const val MAX_ENTRIES = 1000

        private var instance: KFileDiskCache? = null

        @JvmStatic
        fun getInstance(context: Context): KFileDiskCache {
            synchronized(logTag(this)) {
                if (instance == null) {
                    val cacheDir = KAppUtils.getKFileCache(context)
                    instance = KFileDiskCache(cacheDir, MAX_SIZE_BYTES)
                }
                return instance!!
            }
        }

        @JvmStatic
        fun get(context: Context): KFileDiskCache = getInstance(context)

        /**
         * Clears all retry states.
         */
        @JvmStatic
        fun clearRetryStates() {
            retryStates.clear()
        }

        /**
         * Helper to get last modification time from the supplied snapshot
         *
         * @param snapshot snapshot pointer
         * @return last modified timestamp of the cached file, 0 if not available
         */
        private fun getLastModified(snapshot: DiskLruCache.Value?): Long {
            // Returns 0 when the snapshot or data file is missing, or when reading the time
            // throws; File.lastModified also gives 0 for a file that does not exist.
            return snapshot?.getFile(INDEX_FILE)?.let { f ->
                try {
                    f.lastModified()
                } catch (e: Exception) {
                    KLog.error(logTag(this), "Unable to check file last modified", e)
                    return 0
                }
            } ?: 0
        }
    }
}
