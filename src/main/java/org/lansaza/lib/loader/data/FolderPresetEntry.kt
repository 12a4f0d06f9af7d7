/*
 * Represents a preset archive on storage. Its uri and id are the file uri, its time is the file's
 * modification time, and its title is the file name until metadata is applied. loadMetaData reads
 * the preset info out of the archive and returns it as JSON. applyMetaData parses that JSON and
 * keeps it, so the title switches to the info's title only after both have run.
 */
package org.lansaza.lib.loader.data

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.zip.ZipInputStream
import org.lansaza.config.DeviceConfig
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.KFile
import org.lansaza.lib.extensions.moveToEntry
import org.lansaza.lib.render.PresetInfo

/**
 * A preset archive in a storage folder ([path] under [base]); its title comes from the
 * preset's info once the metadata is loaded.
 */
class FolderPresetEntry(pack: PresetPack, base: File, path: String) : PresetEntry(pack) {

    private val file = File(base, path)
    private var info: PresetInfo? = null

    override val uri: Uri = Uri.fromFile(file)

    override fun id(): Uri = uri

    override fun title(context: Context): String = getTitle(context)

    override fun lastUsed(context: Context): Long = getLastUpdateTime(context)

    /**
     * The file name without its extensions until the info is read.
     */
    override fun getTitle(context: Context): String = info?.title ?: file.name.substringBefore('.')

    override fun getLastUpdateTime(context: Context): Long = file.lastModified()

    /**
     * Deletes only the archive file and returns false when that fails.
     */
    fun delete(): Boolean = file.delete()

    /**
     * The app's provider serves it under the file's name.
     */
    override fun getPresetFile(context: Context): KFile = KFile.Builder()
        .setAuthority(DeviceConfig[context].localContentProviderAuthority).appendPath(file.name).build()

    /**
     * Passes both the primary and the secondary variant's entry names to moveToEntry, then builds
     * the info from the stream.
     */
    override fun loadMetaData(context: Context): String? = ZipInputStream(file.inputStream()).use {
        it.moveToEntry(PresetVariant.primaryVariant().archiveEntryName, PresetVariant.secondaryVariant().archiveEntryName)
        PresetInfo.Builder(it).build().toJson()
    }

    override fun applyMetaData(metaData: String) {
        // Replaces any earlier info, so the latest applied metadata decides the title.
        info = PresetInfo.Builder(metaData).build()
    }
}
