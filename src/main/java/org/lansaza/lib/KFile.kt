package org.lansaza.lib

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import androidx.annotation.RequiresPermission
import java.io.File
import java.io.IOException
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern
import org.apache.commons.lang3.StringUtils
import org.lansaza.config.DeviceConfig
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.kfile.KFileAccess
import org.lansaza.lib.kfile.KFileStream
import org.lansaza.lib.sdcard.SdCardSupport
import org.lansaza.lib.utils.NumberHelper
import org.lansaza.lib.utils.StringHelper

/**
 * Helper class for file virtualization.
 *
 * This class provides methods to define and resolve local files.
 * For every file is defined a [uriString] with this format:
 *
 * kfile://[authority]/[archive]/path
 *
 * The [archive] part is optional and is usually a zip file.
 * The [authority] define the provider that resolves the requested file.
 *
 * Files with the [PROVIDER_AUTHORITY] authority are relative. Trying to resolve these URIs
 * will fail, instead they should be [resolved][KFile.resolve] using a valid absolute [KFile]
 *
 */
class KFile private constructor(builder: Builder) : Comparable<KFile> {
    private var cachedArchive: KFile? = null
    private var cachedArchives: Array<out KFile>? = null

    val authority: String = builder.getAuthority() ?: ""
    val archive: String = builder.getArchive() ?: ""
    val path: String = builder.getPath() ?: ""

    val fullPath: String by lazy {
        when {
            // Prefers path and falls back to the archive name, so the archive is omitted whenever
            // a path is set.
            path.isNotEmpty() -> path
            archive.isNotEmpty() -> archive
            else -> ""
        }
    }

    val name: String by lazy {
        // This is the last segment cut at its first dot, so "fonts/My.Font.ttf" gives "My".
        fullPath
            .takeUnless { StringUtils.isEmpty(it) }
            ?.split("/".toRegex())
            ?.last()
            ?.let { if (it.contains(".")) it.substring(0, it.indexOf(".")) else it }
            ?: ""
    }

    val uriString: String by lazy {
        "$SCHEME://$authority/${listOf(archive, path)
            .filter { it.isNotBlank() }
            .joinToString("/") { collapseSlashes(it) }}"
    }

    val uri: Uri by lazy {
        Uri.parse(uriString)
    }

    val isRelative: Boolean by lazy {
        PROVIDER_AUTHORITY.equals(authority, true)
    }

    val isArchived: Boolean by lazy {
        // An archive without a path means this KFile is the archive itself, not a file inside it.
        archive.isNotEmpty() && path.isNotEmpty()
    }

    val variant: PresetVariant by lazy {
        PresetVariant.fromArchive(archive)
    }

    val isFont: Boolean by lazy {
        path.isNotEmpty() && (path.endsWith(".ttf", true) || path.endsWith(".otf", true))
    }

    /**
     * The authority hash is zero-padded to at least 10 digits, so 42 becomes "0000000042",
     * followed by the hash of the URI path.
     */
    val uniqueId: String by lazy {
        String.format("%010d%s", NumberHelper.abs(authority.hashCode()), StringHelper.hash(uri.path))
    }

    fun isAvailable(context: Context): Boolean {
        return KFileAccess.forFile(context, this).isAvailable()
    }

    /**
     * Compare 2 [KFile] by name.
     *
     * @param other the other [KFile]
     * @return 0 if the file have same name, < 0 if less, > 0 if more
     */
    override fun compareTo(other: KFile): Int {
        // Files with the same base name in different folders compare as 0, and the comparison
        // ignores case.
        return name.lowercase(Locale.ROOT).compareTo(
            other.name.lowercase(Locale.ROOT)
        )
    }

    /**
     * Delete the local [File] of this [KFile].
     *
     * @param context the context
     * @return true if the file was removed, false otherwise
     */
    fun delete(context: Context): Boolean {
        val file = getFile(context)

        // Returns false when there is no File, when it is missing, or when any exception is
        // thrown.
        return try {
            file != null && file.exists() && file.delete()
        } catch (e: Exception) {
            KLog.error(LOG_TAG, "Unable to delete file", e)
            false
        }

    }

    /**
     * Equality and hashCode both derive from authority, archive and path, so equal uriStrings give
     * equal hash codes.
     */
    override fun equals(other: Any?): Boolean {
        return other is KFile && uriString == other.uriString
    }

    /**
     * Check if a [KFile] exists
     *
     * @param context the context
     * @return true if the file exists
     */
    @Throws(IOException::class)
    fun exists(context: Context): Boolean {
        // Relative files never report existing, and storage is not consulted.
        return if (isRelative) {
            false
        } else KFileAccess.forFile(context, this).exists(context)
    }

    /**
     * Returns a list of [KFile] contained in this [KFile]
     *
     * @param context the context
     * @param filter a filter for retrieved files
     * @return An array of [KFile] contained.
     */
    fun listFiles(context: Context, filter: ListFilter?): Array<KFile> {
        val f = filter ?: ListFilter.ACCEPT_ALL
        val results = ArrayList<KFile>()

        try {
            // Relative files and IO failures both end up as an empty array.
            if (isRelative) {
                throw IOException("Relative KFiles do not support list")
            }
            results.addAll(KFileAccess.forFile(context, this).list(context, f))
        } catch (e: IOException) {
            KLog.warn(LOG_TAG, "Unable to list files: $this")
            // Such is life
        }

        KLog.debug(LOG_TAG, "List: %s [results:%s]", this, results.size)
        return results.toTypedArray()
    }

    override fun hashCode(): Int {
        return uniqueId.hashCode()
    }

    /**
     * Return a resolvable absolute [KFile].
     * If the current KFile is already absolute, return this.
     * Otherwise use the given [searchArchives] (archived KFiles), the local content provider
     * authority and, if sd-card support is enabled, the sd-card authorities to find an existing KFile
     *
     *
     * @param context the context
     * @param searchArchives a list of archived KFile that could resolve this [uriString]
     * @return the absolute KFile if it exists, null otherwise
     */
    fun resolve(context: Context, vararg searchArchives: KFile): KFile? {
        // The given KFile is not relative, no needs to resolve
        if (!isRelative)
            return this

        // The cached hit is reused only for the same searchArchives contents, and it is not
        // checked again for existence.
        if (cachedArchive != null && Arrays.equals(cachedArchives, searchArchives)) {
            return cachedArchive
        }

        var kFile: KFile? = null
        val archives = ArrayList<KFile>()
        Collections.addAll(archives, *searchArchives)
        // Search order is the given archives, then the local content provider, then any sd-card
        // authorities. The first one where the file exists wins.
        archives.add(Builder().setAuthority(DeviceConfig[context].localContentProviderAuthority).build())

        if (SdCardSupport[context]) {
            val displayInfo = DisplayInfo.getInstance(context)
            for (authority in displayInfo.sdAuthorities) {
                archives.add(Builder().setAuthority(authority).build())
            }
        }

        for (archive in archives) {
            try {
                // Combine archive uriString with this file uriString
                kFile = Builder(archive)
                        .appendPath(fullPath)
                        .build()

                if (kFile.exists(context)) {
                    this.cachedArchive = kFile
                    this.cachedArchives = searchArchives
                    return kFile
                }
            } catch (e: IOException) {
                // Nothing to do but ignore archive
            }

        }
        return null
    }

    /**
     * Convert the current KFile into a KFile with the [PROVIDER_AUTHORITY] authority.
     *
     * @return the new KFile
     */
    fun toProvider(): KFile {
        // The archive and path are kept; only the authority changes.
        return Builder(this)
                .setAuthority(PROVIDER_AUTHORITY)
                .build()
    }

    /**
     * Return the [KFileStream] of the content of this KFile
     *
     * @param context the context
     * @return the [KFileStream] instance
     * @throws IOException if the KFile is relative
     */
    @Throws(IOException::class)
    fun openStream(context: Context): KFileStream {
        if (isRelative)
            throw IOException("Relative KFiles do not support stream")
        return KFileAccess.forFile(context, this).openStream(context)
    }

    /**
     * Returns a [File] of this KFile. If the current [KFile] is not available,
     * this method will return null.
     *
     * @return the [File] of null
     */
    fun getFile(context: Context): File? {
        // Returns null when the file is not available.
        return if (isAvailable(context)) {
            KFileAccess.forFile(context, this).getFile(context)
        } else null
    }

    override fun toString(): String {
        return "[$authority,archive:$archive,path:$fullPath]"
    }

    /**
     * Returns a [File] for [fullPath] inside the directory given by
     * KAppUtils.[getExternalDir][KAppUtils.getExternalDir]
     *
     * @return [File] or null
     */
    @get:RequiresPermission(value = Manifest.permission.WRITE_EXTERNAL_STORAGE)
    val externalFile: File?
        get() = File(KAppUtils.getExternalDir(), fullPath)

    /**
     * A [KFile] builder.
     */
    class Builder {
        // A default Builder yields relative files, because the provider authority is preset.
        private var authority: String? = PROVIDER_AUTHORITY
        private var archive: String? = null
        private var path: String? = null

        /**
         * Builds an empty KFile
         */
        constructor()

        constructor(kFile: KFile) {
            authority = kFile.authority
            archive = kFile.archive
            path = kFile.path
        }

        /**
         * Builds a KFile from a string representation
         */
        constructor(uri: String) : this(Uri.parse(uri))

        /**
         * Builds a KFile from an [Uri]
         */
        constructor(uri: Uri) {
            // A URI without an authority gives "" rather than keeping the relative default.
            authority = uri.authority ?: ""
            path = collapseSlashes(uri.path)
            archive = ""
            splitArchivePath()
        }

        /**
         * Given the current [path], divide it in an optional components (the archive name) and
         * am always presents component (the path)
         */
        private fun splitArchivePath() {
            // A null or empty path leaves both archive and path untouched.
            if (StringUtils.isEmpty(path)) {
                return
            }

            var currentPos = 0
            val parts = StringUtils.split(path, '/')
            // The first part matching ARCHIVE_PATTERN ends the archive, and everything after it
            // becomes the path. If no part matches, currentPos stays 0, the archive keeps its
            // earlier value and all parts stay in path.
            for (i in 0..parts.size - 1) {
                if (ARCHIVE_PATTERN.matcher(parts[i]).matches()) {
                    currentPos = i + 1
                    archive = StringUtils.join(parts, '/', 0, currentPos)
                    break
                }
            }
            path = if (currentPos < parts.size) StringUtils.join(parts, '/', currentPos, parts.size) else ""
        }

        /**
         * Append a a new path or archive+path to the current file and split path data
         */
        fun appendPath(append: String?): Builder {
            if (!append.isNullOrEmpty()) {
                path = if (!StringUtils.isEmpty(path))
                    collapseSlashes(path+"/"+append)
                else
                    collapseSlashes(append)
                // The combined path is re-split only when the appended text itself matches an
                // archive name. Appending a plain path keeps the current archive and path apart.
                if (ARCHIVE_PATTERN.matcher(append).matches()) {
                    splitArchivePath()
                }
            }
            return this
        }

        /**
         * Build a new KFile instance
         */
        fun build(): KFile {
            return KFile(this)
        }

        fun getArchive(): String? {
            return archive
        }

        fun getAuthority(): String? {
            return authority
        }

        fun getPath(): String? {
            return path
        }

        fun setArchive(archive: String?): Builder {
            if (!archive.isNullOrEmpty())
                this.archive = collapseSlashes(archive)
            return this
        }

        /**
         * Copies information of an existing [KFile] to the current Builder
         *
         * @param kfile the source [KFile]
         * @return the current [Builder]
         */
        fun copyFrom(kfile: KFile): Builder {
            // The path is not copied, only authority and archive.
            this.authority = kfile.authority
            this.archive = kfile.archive
            return this
        }

        fun setAuthority(authority: String?): Builder {
            // Null or empty values are ignored, so these setters can never clear a field.
            if (!authority.isNullOrEmpty())
                this.authority = authority
            return this
        }
    }

    /**
     * A simple filter for [listFiles] operation.
     *
     */
    interface ListFilter {

        fun accept(kFile: String?): Boolean

        companion object {

            @JvmField
            val ACCEPT_ALL: ListFilter = object : ListFilter {

                override fun accept(s: String?): Boolean {
                    return true
                }

            }

            @JvmField
            val EXCLUDE_ARCHIVES: ListFilter = object : ListFilter {


                override fun accept(s: String?): Boolean {
                    // Null names are rejected.
                    return s != null && !ARCHIVE_PATTERN.matcher(s).matches()
                }

            }
        }
    }

    companion object {

        private val LOG_TAG = KLog.makeLogTag(KFile::class.java)

        /**
         * The authority of relative files.
         */
        private const val PROVIDER_AUTHORITY = "org.lansaza.provider"
        private const val SDCARD_AUTHORITY = "org.lansaza.sdcard"

        private const val SCHEME = "kfile"

        /**
         * Matches a segment ending in ".k" plus any three characters, optionally followed by
         * ".zip" and a trailing "/...". Both "a.kabc" and "a.kabc.zip/x" match.
         */
        private val ARCHIVE_PATTERN = Pattern.compile(".*\\.(k...)(\\.zip)?(/.*)?")

        /**
         * @param uriADuplicate the other [KFile]
         * @param uriBDuplicate the other [KFile]
         * @return true if the 2 KFile points to the same uriString
         */
        @JvmStatic
        fun isSameFile(uriADuplicate: KFile?, uriBDuplicate: KFile?): Boolean {
            // Two nulls count as the same file, while a null paired with a non-null does not.
            if (uriADuplicate == null && uriBDuplicate == null) {
                return true
            }

            return uriADuplicate != null && uriBDuplicate != null && uriADuplicate == uriBDuplicate
        }

        /**
         * Returns if the [android.provider.DocumentsProvider] authority is a sd-card.
         */
        @JvmStatic
        fun isSdCardAuthority(authority: String?): Boolean {
            return authority != null && authority.startsWith(KFile.SDCARD_AUTHORITY)
        }

        /**
         * Returns if the given [Uri] is a KFile uri.
         */
        @JvmStatic
        fun isKfileUri(uri: Uri?): Boolean {
            return isKfileUriString(uri?.toString())
        }

        @JvmStatic
        fun isKfileUriString(kfileUri: String?): Boolean {
            return !StringUtils.isEmpty(kfileUri) && StringUtils.startsWith(
                kfileUri,
                KFile.SCHEME + "://"
            ) && kfileUri!!.length > 10
        }

        /**
         * Returns the sd-card authority with the given number
         */
        @JvmStatic
        @SuppressLint("DefaultLocale")
        fun getSdCardAuthority(maxCurrentNum: Int): String {
            // An input of 7 gives "org.lansaza.sdcard.007", which isSdCardAuthority accepts through
            // its prefix check.
            return String.format("%s.%03d", KFile.SDCARD_AUTHORITY, maxCurrentNum)
        }

        /**
         * Remove any duplicate occurrence of '/' on a give String.
         *
         * @return the redused string
         */
        private fun collapseSlashes(raw: String?): String {
            // Drops leading slashes, collapses runs of '/', and drops a single slash at the very
            // end: "//a//b/" becomes "a/b". Null or empty input gives "".
            if (raw.isNullOrEmpty()) {
                return ""
            }

            val sb = StringBuilder()
            var lastCh: Char = 0.toChar()
            for (i in 0..raw.length - 1) {
                val ch = raw[i]
                if ((sb.isEmpty() && ch == '/')
                        || lastCh == '/' && ch == '/') {
                    continue
                }
                if (ch != '/' || i < raw.length - 1) {
                    sb.append(ch)
                }
                lastCh = ch
            }
            return sb.toString()
        }

        @JvmStatic
        @Deprecated("Use KFileManager to access files", ReplaceWith("KFileManager.get(this)"))
        fun legacyInit() {}
    }

}
