/*
 * Callbacks through which the loader's list reports taps, long presses and filter choices to the
 * screen that hosts it. Only apply has to be implemented. Every other method has an empty or
 * forwarding default, so openPresetEntry ends in apply and openApkPack ends in openPack unless a
 * screen overrides them.
 */
package org.lansaza.lib.loader.model

import org.lansaza.lib.loader.data.APKPresetPack
import org.lansaza.lib.loader.data.CurrentSpaceItem
import org.lansaza.lib.loader.data.LocalPresetItem
import org.lansaza.lib.loader.data.PresetEntry
import org.lansaza.lib.loader.data.PresetFeatureEnum
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.model.filter.FilterDescriptor
import org.lansaza.lib.loader.model.filter.PresetListEntryFilter

/**
 * What the loader's list asks of its screen. A screen leaves alone what it doesn't offer.
 */
interface LoaderCallback {
    /**
     * The one member without a default. openPresetEntry falls back to it, so a screen that
     * overrides only this still opens entries.
     */
    fun apply(entry: PresetEntry)

    fun openPresetEntry(entry: PresetEntry) = apply(entry)

    fun install(entry: PresetEntry) {}

    fun install(pack: PresetPack) {}

    fun openPack(pack: PresetPack) {}

    /**
     * APK packs go through openPack unless a screen handles them separately.
     */
    fun openApkPack(pack: APKPresetPack) = openPack(pack)

    fun onApkPackInfo(pack: APKPresetPack) {}

    fun onEntryFavorite(entry: PresetEntry) {}

    /**
     * The entry's menu "delete preset" (a file) or "uninstall" (an app's pack).
     */
    fun onEntryDelete(entry: PresetEntry) {}

    /**
     * Whether the entry is a favourite (its menu offers to add or to remove it).
     */
    fun onEntryLongPress(entry: PresetEntry): Boolean = false

    fun onLocalPresetClick(item: LocalPresetItem) {}

    fun onLocalPresetFavorite(item: LocalPresetItem) {}

    fun onLocalPresetDelete(item: LocalPresetItem) {}

    fun onCurrentSpaceSelected(item: CurrentSpaceItem) {}

    fun onCurrentSpaceDeleted(item: CurrentSpaceItem) {}

    fun onActionButton(actionId: Int) {}

    fun onFilterHeaderClick() {}

    fun onFilterSelected(filter: PresetListEntryFilter) {}

    /**
     * Overload for a filter known only by name, since a FilterDescriptor carries nothing else.
     */
    fun onFilterSelected(filter: FilterDescriptor) {}

    /**
     * Null means no feature filter: PresetFeaturesFilterCard sends null when the tapped chip ends
     * up unchecked.
     */
    fun onFeatureFilter(feature: PresetFeatureEnum?) {}
}
