package org.lansaza.lib.loader

import android.content.Context
import java.io.File
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.loader.data.FeaturedPresetPack
import org.lansaza.lib.loader.data.PresetEntry
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.data.SDFolderPresetPack
import org.lansaza.lib.remoteconfig.FeaturedConfigs

/**
 * Finds the preset packs of one variant: the featured ones, then the folders of
 * [externalDir] that hold the variant's archives.
 */
class PresetScanner(
    private val context: Context,
    private val presetVariant: PresetVariant,
    private val isProUser: Boolean,
    private val externalDir: File
) {

    fun scan(): List<PresetPack> {
        val filter = object : PresetEntry.Filter {
            override fun matches(metaData: String): Boolean =
                metaData.contains(presetVariant.fileSuffix(), ignoreCase = true)
        }
        val packs = FeaturedConfigs.getValues().flatMap { FeaturedPresetPack.load(context, it, isProUser) } +
            SDFolderPresetPack.scanPacks(externalDir, presetVariant.presetFolder, filter, isProUser)
        KLog.d(logTag(), "Found ${packs.size} packs")
        return packs
    }
}
