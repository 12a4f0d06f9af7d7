/*
 * Defines the rows the loader's list shows. Every row is an Item with neutral defaults (no id,
 * empty title, time 0, priority 0, no badge) that subclasses override. The data classes compare by
 * their fields, which tells the list's diff whether a row changed. MetaProvider is what packs and
 * preset files implement to describe themselves.
 */
package org.lansaza.lib.loader.data

import android.content.Context
import android.net.Uri
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.lansaza.config.EnvConfig
import org.lansaza.config.SpaceId
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.loader.model.filter.FilterDescriptor

/**
 * One row of the loader's list. Filters match and sort items by id, title, last use and priority.
 */
abstract class Item {
    /**
     * Null for rows without identity. Two rows of the same class that both have null ids count as
     * the same row when lists are diffed.
     */
    open fun id(): Uri? = null

    open fun title(context: Context): String = ""

    /**
     * Time of the last change or use, 0 when unknown.
     */
    open fun lastUsed(context: Context): Long = 0

    open fun priority(): Int = 0

    /**
     * 1 to mark the item as new, else 0.
     */
    open fun getBadge(): Int = 0
}

/**
 * Packs and entries are listed, filtered and sorted as any other item.
 */
typealias PresetListEntry = Item

/**
 * What a pack or a preset file tells of itself.
 */
interface MetaProvider {
    /**
     * The source's own uri; packs and folder entries also return it from id().
     */
    val uri: Uri

    fun getTitle(context: Context): String

    fun getLastUpdateTime(context: Context): Long = 0

    /**
     * A pack holds presets of any variant, so only an entry knows its own.
     */
    fun getVariant(): PresetVariant = PresetVariant.getDefault()
}

/**
 * Place of an ad between the entries.
 */
class AdEntry : Item()

/**
 * The preset stored in one space of the device (the lock screen's own).
 */
class LocalPresetItem(private val space: EnvConfig) : Item() {
    /**
     * Read from the EnvConfig the item was built with.
     */
    fun spaceId(): SpaceId = space.spaceId
}

/**
 * The space the loader picks a preset for, shown first.
 */
data class CurrentSpaceItem(val loader: LocalPresetItem) : Item()

/**
 * A row of items shown side by side (featured or installed packs).
 */
data class EntryGroup(val entries: List<Item>) : Item()

/**
 * A section whose click applies its filter.
 */
data class FeaturedSection(val title: String, val filter: FilterDescriptor) : Item()

/**
 * canExpand controls whether the clear button is visible.
 */
data class FilterHeaderItem(
    val headerText: String,
    val filterText: String,
    val hasPacks: Boolean,
    val canExpand: Boolean,
    val canSort: Int
) : Item()

/**
 * What a filter shows when nothing matches.
 */
data class EmptyListItem(@DrawableRes val icon: Int, @StringRes val title: Int, @StringRes val description: Int) : Item()

/**
 * A note a filter puts above its results.
 */
data class ExtraInfo(val text: String) : Item()
