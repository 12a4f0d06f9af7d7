package org.lansaza.lib.loader.data

import org.lansaza.lib.remoteconfig.RemoteConfig

/**
 * A featured pack shown as one preset of the "featured" section.
 */
class FeaturedPresetEntry(item: RemoteConfig.FeaturedItem, license: License) : FeaturedPresetPack(item, license)

/**
 * A featured pack shown among the packs.
 */
class FeaturedPresetPackEntry(item: RemoteConfig.FeaturedItem, license: License) : FeaturedPresetPack(item, license)
