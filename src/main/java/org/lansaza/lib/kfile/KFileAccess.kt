/*
 * Picks a reader by the file's authority (a granted storage tree, a space's own directory or a
 * content provider) and reads or lists the file through it. Each reader only opens its base
 * stream, lists its base folder and reports the modification time and source package. The shared
 * methods here add archive handling on top of that. For an archived file the zip is scanned for
 * the entry matching the path, and listing an archive keeps the first path segment under the
 * current path. openStream returns the stream together with its origin as a KFileStream.
 */
package org.lansaza.lib.kfile

import android.content.Context
import android.net.Uri
import androidx.documentfile.provider.DocumentFile
import org.lansaza.config.EnvConfig
import org.lansaza.config.SpaceId
import org.lansaza.lib.KFile
import org.lansaza.lib.sdcard.SdCardSupport
import org.lansaza.storage.SpaceStore
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream

/**
 * Reads a [KFile] from the place its authority names. A file inside an archive (a zip) is read by
 * opening the archive and finding its entry.
 */
abstract class KFileAccess protected constructor(protected val file: KFile) {

    /**
     * True when the authority can be reached at all.
     */
    abstract fun isAvailable(): Boolean

    /**
     * Opens the archive, or the file itself when it is not archived.
     */
    @Throws(IOException::class)
    protected abstract fun openBase(context: Context): InputStream

    /**
     * Time of the source's last change in milliseconds, or 0 when it can't be told. It is copied
     * into the KFileStream that openStream returns.
     */
    protected abstract fun lastModified(context: Context): Long

    /**
     * Package that served the content, or null. It is passed through as KFileStream.sourcePackage.
     */
    protected abstract fun sourcePackage(context: Context): String?

    /**
     * Names directly inside the base folder, for files that are not archived.
     */
    @Throws(IOException::class)
    protected abstract fun listBase(context: Context): List<String>

    /**
     * A local file, only where the authority is backed by one.
     */
    open fun getFile(context: Context): File? = null

    /**
     * Existence is tested by opening the full stream, so an archived file costs a scan of the zip
     * up to its entry. Only FileNotFoundException means absent; any other IOException reaches the
     * caller.
     */
    @Throws(IOException::class)
    fun exists(context: Context): Boolean = try {
        // Closing the returned stream also closes the zip and base stream beneath it.
        openStream(context).inputStream.close()
        true
    } catch (e: FileNotFoundException) {
        false
    }

    @Throws(IOException::class)
    fun openStream(context: Context): KFileStream {
        val base = openBase(context)
        // For an archived file the base is the archive, and findEntry returns the ZipInputStream
        // positioned at the entry, so reads yield only that entry's bytes. The caller owns the
        // stream and closes it.
        val stream = if (file.isArchived) findEntry(base, file.path) else base
        // The package and time are looked up only after the stream opened, so a missing file fails
        // before either lookup runs.
        return KFileStream(stream, file.uriString, sourcePackage(context), lastModified(context))
    }

    @Throws(IOException::class)
    fun list(context: Context, filter: KFile.ListFilter): List<KFile> {
        // Inside an archive the names come from its zip entries; otherwise the reader lists its
        // base folder. Each accepted name is appended to a builder seeded with this file.
        val names = if (file.archive.isNotEmpty()) listArchive(context) else listBase(context)
        return names.filter { filter.accept(it) }
            .map { KFile.Builder(file).appendPath(it).build() }
    }

    /**
     * Stops at the first non-directory entry whose name, with leading slashes removed, equals path
     * exactly. For example, entry "/a/b.json" matches path "a/b.json", but a path given as
     * "/a/b.json" matches nothing.
     */
    private fun findEntry(archive: InputStream, path: String): InputStream {
        val zip = ZipInputStream(archive)
        while (true) {
            val entry = zip.nextEntry ?: break
            if (!entry.isDirectory && entry.name.trimStart('/') == path) {
                return zip
            }
        }
        // Closing the zip also closes the archive stream handed in.
        zip.close()
        throw FileNotFoundException("No $path in ${file.archive}")
    }

    /**
     * Names of the entries directly under the path inside the archive.
     */
    private fun listArchive(context: Context): List<String> {
        // The prefix ends in exactly one slash: both "img" and "img/" give "img/". An empty path
        // lists the archive root.
        val prefix = if (file.path.isEmpty()) "" else file.path.trimEnd('/') + "/"
        val names = LinkedHashSet<String>()
        ZipInputStream(openBase(context)).use { zip ->
            while (true) {
                val name = zip.nextEntry?.name?.trimStart('/') ?: break
                // The length check drops the folder's own entry, the one whose name equals the
                // prefix.
                if (name.startsWith(prefix) && name.length > prefix.length) {
                    // Only the first segment after the prefix is kept, so "img/a/x.png" and
                    // "img/a/y.png" both give "a". The LinkedHashSet drops such repeats and keeps
                    // first-seen order.
                    names.add(name.substring(prefix.length).substringBefore('/'))
                }
            }
        }
        return names.toList()
    }

    /**
     * Files served by a content provider, the app's own or a preset pack's, as
     * content://authority/path.
     */
    private class ProviderAccess(file: KFile) : KFileAccess(file) {
        private fun baseUri(): Uri = Uri.parse("content://${file.authority}/" +
                (if (file.archive.isNotEmpty()) file.archive else file.path))

        /**
         * Only checks that an authority is set; it does not test whether a provider answers.
         */
        override fun isAvailable() = file.authority.isNotEmpty()

        override fun openBase(context: Context): InputStream =
            context.contentResolver.openInputStream(baseUri()) ?: throw FileNotFoundException(baseUri().toString())

        /**
         * Uses the serving package's last update time; a package that can't be resolved or looked
         * up gives 0.
         */
        override fun lastModified(context: Context): Long = sourcePackage(context)?.let {
            try {
                context.packageManager.getPackageInfo(it, 0).lastUpdateTime
            } catch (e: Exception) {
                null
            }
        } ?: 0L

        override fun sourcePackage(context: Context): String? =
            context.packageManager.resolveContentProvider(file.authority, 0)?.packageName

        /**
         * Column 0 of each row is taken as a name; a null cursor gives an empty list.
         */
        override fun listBase(context: Context): List<String> =
            context.contentResolver.query(baseUri(), null, null, null, null)?.use { cursor ->
                List(cursor.count) { cursor.moveToPosition(it); cursor.getString(0) }
            } ?: emptyList()
    }

    /**
     * Files in a storage tree the user granted (see [SdCardSupport]).
     */
    private class TreeAccess(file: KFile, private val context: Context) : KFileAccess(file) {
        /**
         * Walks down from the tree root one segment at a time, matching by name. Empty segments
         * from doubled or edge slashes are skipped, and any segment that isn't found yields null.
         */
        private fun document(path: String): DocumentFile? {
            val tree = SdCardSupport.getTree(context, file.authority) ?: return null
            var doc = DocumentFile.fromTreeUri(context, tree)
            for (part in path.split('/').filter { it.isNotEmpty() }) {
                doc = doc?.findFile(part)
            }
            return doc
        }

        private fun baseDocument() = document(if (file.archive.isNotEmpty()) file.archive else file.path)

        override fun isAvailable() = SdCardSupport.getTree(context, file.authority) != null

        override fun openBase(context: Context): InputStream {
            // A folder and a missing document both count as not found.
            val doc = baseDocument()?.takeIf { it.isFile } ?: throw FileNotFoundException(file.toString())
            return context.contentResolver.openInputStream(doc.uri) ?: throw FileNotFoundException(file.toString())
        }

        override fun lastModified(context: Context) = baseDocument()?.lastModified() ?: 0L

        override fun sourcePackage(context: Context): String? = null

        override fun listBase(context: Context): List<String> =
            baseDocument()?.listFiles()?.mapNotNull { it.name } ?: emptyList()
    }

    /**
     * Files a space keeps of its own ([SpaceStore]): their authority is the space id.
     */
    private class SpaceAccess(file: KFile, private val dir: File) : KFileAccess(file) {
        private fun base() = File(dir, if (file.archive.isNotEmpty()) file.archive else file.path)

        override fun isAvailable() = dir.isDirectory

        override fun openBase(context: Context): InputStream = base().inputStream()

        override fun lastModified(context: Context) = base().lastModified()

        // A space's files belong to this app
        override fun sourcePackage(context: Context): String? = context.packageName

        /**
         * File.list gives null when base is not a readable directory, which becomes an empty list.
         */
        override fun listBase(context: Context): List<String> = base().list()?.toList() ?: emptyList()

        /**
         * Only a non-archived regular file has a local File; an archived entry exists only inside
         * its zip.
         */
        override fun getFile(context: Context): File? = base().takeIf { !file.isArchived && it.isFile }
    }

    companion object {
        @JvmStatic
        fun forFile(context: Context, file: KFile): KFileAccess {
            val space = SpaceId.parse(file.authority)
            return when {
                KFile.isSdCardAuthority(file.authority) -> TreeAccess(file, context.applicationContext)
                space != null -> SpaceAccess(file, SpaceStore.getInstance(EnvConfig(space.variant, space.id))
                    .getDirectory(context.applicationContext))
                else -> ProviderAccess(file)
            }
        }
    }
}
