/*
 * Turns remote-config featured items into preset packs that advertise apps not yet installed on
 * the device. The companion load parses the featured config string and keeps only enabled items
 * whose package is absent. For each kept item it builds a FeaturedPresetEntry and a
 * FeaturedPresetPackEntry, each with its own License. The pack holds no presets itself: listing is
 * empty, file size is 0 and isInstalled is false. Title, author, version and description come from
 * the item, with an empty string in place of null.
 */
package org.lansaza.lib.loader.data

import android.content.Context
import android.net.Uri
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.isPackageInstalled
import org.lansaza.lib.extensions.tag
import org.lansaza.lib.remoteconfig.RemoteConfig

abstract class FeaturedPresetPack(
    private val featuredItem: RemoteConfig.FeaturedItem,
    license: License
) : PresetPack(null, license) {

    override val uri: Uri = Uri.parse(featuredItem.url)

    /**
     * Empty when the item has no package name.
     */
    val name: String = featuredItem.packageName ?: ""

    override fun listPresets(
        context: Context,
        filter: PresetEntry.Filter
    ): List<PresetEntry> {
        return emptyList()
    }

    override fun getDescription(context: Context): String {
        // Skips lines about pro, standalone or download and keeps the first three
        return featuredItem.description?.let {
            // Matching is case-insensitive and needs the surrounding spaces or dot, so a line that
            // starts with "Pro" is kept. For example, the lines "Great pack", "Get the Pro
            // version", "", "New colors", "More", "Extra" give "Great pack\nNew colors\nMore".
            it.lines()
                .asSequence()
                .filterNot { line -> line.contains(" pro ", true) }
                .filterNot { line -> line.contains(" standalone ", true) }
                .filterNot { line -> line.contains(" pro.", true) }
                .filterNot { line -> line.contains(" download ", true) }
                .filterNot { line -> line.isBlank() }
                .take(3)
                .joinToString("\n")
        } ?: ""
    }

    override fun getTitle(context: Context): String {
       return featuredItem.title ?: ""
    }

    override fun getBadge(): Int {
        // Only a non-pro license that is marked new shows the badge.
        return if (!license.isPro && license.isNew) 1 else 0
    }

    override fun getAuthor(context: Context): String {
        return featuredItem.author ?: ""
    }

    override fun getVersion(context: Context): String {
        return featuredItem.version ?: ""
    }

    override fun getFileSize(context: Context): Long {
        return 0
    }

    override fun isInstalled(context: Context): Boolean {
        return false
    }

    companion object {
        fun load(
            context: Context,
            featured: String,
            isPro: Boolean,
        ): List<PresetPack> {
            // An unparsable config or a config with no item list yields an empty result.
            val featuredItems = RemoteConfig.FeaturedItem.parseRemoteConfig(featured)
                ?.featuredItems
                ?: return emptyList()

            val filterdItems = featuredItems
                .asSequence()
                .filter { it.isEnabled }
                // Keeps only items with a package that is not installed yet
                .filter { it.packageName != null && !context.isPackageInstalled(it.packageName!!) }
                .toList()

            KLog.d(tag(), "Found ${filterdItems.size} featured items")

            val results = mutableListOf<PresetPack>()
            for (item in filterdItems) {
                // Each item adds two entries, so three kept items give six packs.
                results += listOf(
                    FeaturedPresetEntry(item, License(isPro, item.licenseUrl)),
                    FeaturedPresetPackEntry(item, License(isPro, item.licenseUrl))
                )
            }
            return results
        }
    }
}
