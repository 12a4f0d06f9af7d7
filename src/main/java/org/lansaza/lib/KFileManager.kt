package org.lansaza.lib

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.util.LruCache
import androidx.annotation.WorkerThread
import org.lansaza.lib.caching.KFileDiskCache
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.icons.IconFont
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

/**
 * Stateful high level class which allows to load data from the local file system or a vault.
 *
 * @property context android context to be used with this instance
 * @property authority authority (vault) to be used as default for every file
 * @property archivePath archive path (subfolder inside vault) to be used as default for every file
 */
class KFileManager private constructor(builder: Builder) {

    private val context: Context = builder.context
    /**
     * A null authority becomes an empty string, which archiveFile treats as no vault.
     */
    val authority: String = builder.authority ?: ""
    val archivePath: String = builder.archivePath ?: ""

    val archiveUri: String? by lazy {
        archiveFile?.uriString
    }

    /**
     * Null when there is no authority, which also makes archiveUri null.
     */
    val archiveFile: KFile? by lazy {
        if (authority.isNotBlank()) {
            KFile.Builder()
                    .setAuthority(authority)
                    .setArchive(archivePath)
                    .build()
        } else {
            null
        }
    }

    /**
     * Opens inputStream to read data from the given [path] or the default path if none is passed
     */
    @Throws(IOException::class)
    fun openInputStream(path: String? = null): InputStream {
        return openStream(buildKFile(path))
    }

    /**
     * Reads the content of the given [path] line by line, returns what was read so far on error
     */
    fun readText(path: String): String {
        val file = buildKFile(path)
        val result = StringBuilder()
        try {
            val reader = BufferedReader(InputStreamReader(openStream(file)))
            var separator = ""
            while (true) {
                // readLine strips line terminators, so lines are joined back with a newline.
                val line = reader.readLine() ?: break
                result.append(separator).append(line)
                separator = "\n"
            }
            reader.close()
        } catch (e: IOException) {
            // The text read before the error is still returned.
            KLog.error(logTag, "Reading: $file", e)
        }
        return result.toString()
    }

    /**
     * This is a blocking method that tries to open an InputStream to read data
     * from location known by the given KFile instance.
     */
    @Throws(IOException::class)
    private fun openStream(file: KFile): InputStream {
        return FileInputStream(resolveFile(file))
    }


    /**
     * Returns a File reference to read data
     * from location known by the given KFile instance.
     *
     * @param file location to be read
     * @return file reference which can be used for reading
     */
    @WorkerThread
    fun getLocalFile(file: KFile): File? {
        return try {
            resolveFile(file)
        } catch (e: IOException) {
            // FileNotFoundException is an IOException, so missing files also yield null here.
            KLog.warn(logTag, e.message)
            null
        }
    }

    /**
     * Resolves the passed file to a local File, using the disk cache when it is not directly available
     */
    @Throws(FileNotFoundException::class)
    @SuppressLint("MissingPermission")
    private fun resolveFile(file: KFile?): File {
        if (file == null) {
            throw FileNotFoundException("File is null")
        }

        // If file is local or public, try to resolve it
        if (file.isAvailable(context)) {
            return file.getFile(context)
                    ?: throw FileNotFoundException("File not found: $file")
        }

        var fileToCache = file

        // Otherwise try to resolve it using the current vault
        if (file.isRelative) {
            val archive = archiveFile
            fileToCache = if (archive == null) {
                // no archive available, resolve without it
                file.resolve(context)
            } else {
                // using current authority.
                // null means that this file it's not valid inside this context
                file.resolve(context, KFile.Builder(archive).build())
            } ?: throw FileNotFoundException("Relative file not found: $file")
        }

        // Check the cache to retrieve (or put) the file
        val f = diskCache?.getCachedFile(context, fileToCache, true)
                ?: throw FileNotFoundException("File not found: $fileToCache")

        return f
    }

    // The Cache implementation
    private val diskCache: KFileDiskCache?
        get() = try {
            KFileDiskCache.getInstance(context)
        } catch (e: IOException) {
            KLog.error(logTag, "Unable to create cache", e)
            null
        }

    /**
     * Attempts to load a Typeface from the given file
     */
    fun loadTypeface(file: KFile?): Typeface {
        if (file == null || !file.isFont) {
            return Typeface.DEFAULT
        }

        // Fonts are keyed by unique id while vector sets are keyed by URI string, and both share
        // the same blacklist.
        val key = file.uniqueId
        if (blackList.contains(key)) {
            return Typeface.DEFAULT
        }

        synchronized(fontCache) {
            var typeface = fontCache.get(key)

            // A cached DEFAULT counts as a miss, so only a real typeface is ever returned from the
            // cache.
            if (typeface == null || typeface == Typeface.DEFAULT) {
                try {
                    typeface = Typeface.createFromFile(resolveFile(file))
                    // Getting DEFAULT back means the file was not usable, so it goes to the
                    // blacklist below instead of into the cache.
                    if (typeface == null || typeface == Typeface.DEFAULT) {
                        throw FileNotFoundException("Font not supported, default returned")
                    }
                    fontCache.put(key, typeface)
                } catch (e: Exception) {
                    KLog.warn(logTag, "Creating font '$file" + e.message)
                    // A blacklisted key returns the fallback on every later call until
                    // invalidate() clears the set; the LRU caches are left untouched.
                    blackList.add(key)
                    return Typeface.DEFAULT
                }

            }
            return typeface
        }
    }

    /**
     * Attempts to load a VectorSet from the given file
     */
    fun loadVectorSet(file: KFile?): IconFont {
        if (file == null || !file.isFont) {
            return IconFont.EMPTY
        }

        val iconFile = KFile.Builder(IconFont.getJsonFile(file.uriString).toUriString()).build()

        // Black list check using file uri
        val key = file.uriString
        if (blackList.contains(key)) {
            return IconFont.EMPTY
        }

        synchronized(vectorCache) {
            var vectorSet = vectorCache.get(key)

            // A cached set without a usable typeface is rebuilt rather than returned.
            if (vectorSet == null || vectorSet.getTypeface() == null || vectorSet.getTypeface() == Typeface.DEFAULT) {
                try {
                    // try to force ttf caching
                    val fontFile = resolveFile(file)
                    // A vector set needs both the icon file derived from the URI and the font
                    // file; a failure on either blacklists the key.
                    vectorSet = IconFont.load(file.name, resolveFile(iconFile), fontFile)

                    // put to cache (regardless of file validity)
                    vectorCache.put(key, vectorSet)
                } catch (e: Exception) {
                    KLog.warn(logTag, "Creating vector set '" + file.fullPath + "' :" + e.message)
                    // insert to blacklist
                    blackList.add(key)
                    return IconFont.EMPTY
                }

            }

            return vectorSet ?: IconFont.EMPTY
        }
    }

    /**
     * Builds a new KFile instance based on this manager authority and archive
     * and the given file path
     */
    internal fun buildKFile(path: String?): KFile {
        return KFile.Builder()
                .setAuthority(authority)
                .setArchive(archivePath)
                .appendPath(path)
                .build()
    }

    /**
     * A [KFileManager] Builder
     */
    data class Builder @JvmOverloads constructor(
            var context: Context,
            var authority: String? = null,
            var archivePath: String? = null) {

        /**
         * Appends a path to build a [KFileManager] which points
         * to the file specified by the url
         */
        fun withPath(path: String?) = apply {
            // A path that is not a valid URI leaves authority and archive unchanged.
            path
                    .takeIf { KFile.isKfileUriString(it) }
                    ?.let { KFile.Builder(it).build() }
                    ?.let {
                        authority = it.authority
                        archivePath = it.archive
                    }
        }

        /**
         * Builds a [KFileManager] which points
         * to the same file specified by the given KFile
         */
        fun withFile(file: KFile?) = apply {
            // KFile can override authority and/or archive path
            file?.let {
                // Both values are replaced together by the file's own authority and archive.
                authority = it.authority
                archivePath = it.archive
            }
        }

        fun withAuthority(authority: String?) = apply {
            this.authority = authority
        }

        /**
         * Returns an instance of [KFileManager] configured with this builder
         */
        fun build() = KFileManager(this)
    }

    companion object {
        // GLOBALS FONT CACHE (ONE FOR ALL THE MANAGERS)
        private val fontCache = LruCache<String, Typeface>(100)
        /**
         * These are shared by every manager, with room for 100 fonts and 10 vector sets.
         */
        private val blackList: HashSet<String> = HashSet()

        private val vectorCache = LruCache<String, IconFont>(10)

        @JvmStatic
        fun invalidate() {
            KLog.info(logTag, "Invalidating black list")
            // Only the blacklist is cleared, so entries already cached stay in place.
            blackList.clear()
        }

    }
}
