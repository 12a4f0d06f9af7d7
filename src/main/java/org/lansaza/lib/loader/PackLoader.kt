/*
 * Builds one combined list of preset packs for a PresetVariant by querying sources in a fixed
 * order: featured packs named by a remote config value, packs in the preset folder under an
 * external storage root, packs in an "autosave" folder under that same root, then packs supplied
 * by installed APKs that answer an intent filter. By default the constructor takes the intent
 * filter, config name and folder from the variant. Every source gets the same extension-based name
 * filter and pro flag.
 */
package org.lansaza.lib.loader

import android.content.Context
import java.io.File
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.loader.data.APKPresetPack
import org.lansaza.lib.loader.data.FeaturedPresetPack
import org.lansaza.lib.loader.data.PresetEntry
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.data.SDFolderPresetPack
import org.lansaza.lib.remoteconfig.ConfigHolder

class PackLoader(
    private val context: Context,
    private val presetVariant: PresetVariant,
    private val isProUser: Boolean = false,
    private val presetProviderIntentFilter: String = presetVariant.presetProviderIntentFilter,
    private val featuredConfigName: String = presetVariant.featuredConfigName,
    private val presetFolder: String = presetVariant.presetFolder,
    private val externalStorageDirectory: File? = null
) {

    /**
     * Starts from an empty list on each call and appends featured, SD, backup and APK packs in
     * that order, so the list order follows source priority and nothing from an earlier scan is
     * kept.
     */
    fun rescan(): ArrayList<PresetPack> {
        val startTime = System.currentTimeMillis()

        val packList = ArrayList<PresetPack>()
        // Accepts names that carry this variant's preset extension
        val nameFilter = object : PresetEntry.Filter {
            // Uses contains rather than a suffix check, so with extension "abc" both "x.abc" and
            // "x.abc.old" pass.
            override fun matches(name: String): Boolean =
                name.contains(".${presetVariant.fileExtension}")
        }

        // Featured
        FeaturedPresetPack.load(context, ConfigHolder.getString(featuredConfigName), isProUser).run {
            KLog.info(this@PackLoader.logTag(), "Featured packs found: $size")
            packList.addAll(this)
        }

        // When no storage root was given, which is the default, both folder scans are skipped and
        // only featured and APK packs are returned.
        externalStorageDirectory?.let { sdRoot ->
            // SD Card
            SDFolderPresetPack.scanPacks(sdRoot, presetFolder, nameFilter, isProUser).run {
                KLog.info(this@PackLoader.logTag(), "SD packs found: $size")
                packList.addAll(this)
            }

            // Backup
            SDFolderPresetPack.scanPacks(sdRoot, "autosave", nameFilter, isProUser).run {
                KLog.info(this@PackLoader.logTag(), "Backup packs found: $size")
                packList.addAll(this)
            }
        }

        // APKs
        APKPresetPack.scan(context, presetFolder, presetProviderIntentFilter, nameFilter, isProUser).run {
            KLog.info(this@PackLoader.logTag(), "APK packs found: $size")
            packList.addAll(this)
        }

        // Wall-clock difference, logged only for timing and not used in the result.
        val elapsed = System.currentTimeMillis() - startTime
        KLog.info(
            logTag(),
            "Rescan complete in ${elapsed}ms: ${packList.size} packs found"
        )
        return packList
    }
}
