/*
 * Named filters that decide, item by item, whether an entry shows in the loader's list. Every
 * CustomFilter is enabled and sortable. DefaultFilter also pins its section, and LibraryFilter
 * makes its entries editable. Each one passes an optional sorter name and a list of matcher names
 * on to PresetListEntryFilter unchanged.
 */
package org.lansaza.lib.loader.model.filter

import android.content.Context
import org.lansaza.lib.loader.data.FeaturedPresetPack
import org.lansaza.lib.loader.data.Item

/**
 * A filter the user can pick by name; the loader saves the last one with its sorter and
 * matchers and restores it.
 */
abstract class CustomFilter(
    name: String,
    customSorterName: String?,
    customMatcherNames: List<String>
) : PresetListEntryFilter(name, customSorterName, customMatcherNames) {
    override val isEnabled: Boolean = true
    override val isSortable: Boolean = true
}

/**
 * "explore": every pack and preset, with the featured section pinned on top.
 */
class DefaultFilter(
    customSorterName: String? = null,
    customMatcherNames: List<String> = emptyList()
) : CustomFilter(exploreKey, customSorterName, customMatcherNames) {
    override val isPinned: Boolean = true

    /**
     * Every item passes, so no kind of entry is excluded by this filter itself.
     */
    override fun matchesItem(context: Context, item: Item): Boolean = true
}

/**
 * "library": what is installed, packs listed for editing; featured packs are left out.
 */
class LibraryFilter(
    customSorterName: String? = null,
    customMatcherNames: List<String> = emptyList()
) : CustomFilter("library", customSorterName, customMatcherNames) {
    override val isEditable: Boolean = true

    /**
     * Only FeaturedPresetPack instances are rejected. Every other item passes, including other
     * kinds of pack.
     */
    override fun matchesItem(context: Context, item: Item): Boolean = item !is FeaturedPresetPack
}

/**
 * "backups": the presets saved in the autosave folder.
 */
class BackupsFilter(
    customSorterName: String? = null,
    customMatcherNames: List<String> = emptyList()
) : CustomFilter("backups", customSorterName, customMatcherNames) {
    /**
     * An item passes only when one path segment of its id is exactly "autosave". A null id fails,
     * and so does a partial match: ".../autosave/x" passes but ".../autosaves/x" does not.
     */
    override fun matchesItem(context: Context, item: Item): Boolean =
        item.id()?.pathSegments?.contains("autosave") == true
}

/**
 * The filter a section opens, by name; "explore" when none is given.
 */
data class FilterDescriptor(val name: String = PresetListEntryFilter.exploreKey)
