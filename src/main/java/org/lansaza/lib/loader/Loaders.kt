/*
 * Builds the loader's list of local preset sources, which always holds one item: space index 0 of
 * the build variant's preset variant.
 */
package org.lansaza.lib.loader

import android.content.Context
import org.lansaza.config.BuildEnv
import org.lansaza.config.EnvConfig
import org.lansaza.lib.loader.data.Item
import org.lansaza.lib.loader.data.LocalPresetItem

object Loaders {

    /**
     * The local presets of the spaces this build edits: its one space, index 0.
     */
    fun getLoaders(context: Context): List<Item> =
        listOf(LocalPresetItem(EnvConfig(BuildEnv.variantType().presetVariant, 0)))
}
