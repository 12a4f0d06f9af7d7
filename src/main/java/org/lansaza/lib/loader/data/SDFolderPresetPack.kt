package org.lansaza.lib.loader.data

import android.content.Context
import java.io.File
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.appendPath
import org.lansaza.lib.extensions.logTag

/**
 * A [PresetPack] implementation which load data from a folder on Device storage
 *
 * @property base base directory of storage
 * @property path folder path to load
 *
 */
class SDFolderPresetPack(private val base: File, private val path: String, pack: SDFolderPresetPack?, license: License) : PresetPackBase(base, path, pack, license) {

    override fun listPresets(context: Context, filter: PresetEntry.Filter): List<PresetEntry> {
        return listChildren()
                .filter(filter::matches)
                .map { n -> FolderPresetEntry(this, base, path.appendPath(n)) }
                .toList()
    }

    companion object {

        /**
         * Scan pack folder for multiple pack folders
         *
         * @param base base storage
         * @param folder pack folder path(relative to [base]
         * @param filter filter to select presets
         * @return List of [PresetPack] found
         */
        fun scanPacks(base: File, folder: String, filter: PresetEntry.Filter, isProPack: Boolean): List<PresetPack> {
            val parentPack = SDFolderPresetPack(base, folder, null,
                License(isProPack))

            // Only subdirectories holding at least one name accepted by the filter count as packs.
            // A null from File.list (an I/O error or not a directory) counts as zero.
            val foundFiles = File(base, folder).walk()
                    .filter { it.isDirectory }
                    .filter { (it.list { _, name -> filter.matches(name) }?.size ?: 0) > 0 }

            KLog.d(logTag(), "Found ${foundFiles.count()} SD packs")

            return foundFiles
                    .map { f ->
                        if (f == File(base, folder)) {
                            parentPack
                        } else {
                            SDFolderPresetPack(base, folder.appendPath(f.name), parentPack, parentPack.license)
                        }
                    }
                    .toList()
        }
    }

}
