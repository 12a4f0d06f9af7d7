/*
 * Filters and sorts loader preset list entries. Each subclass decides membership through
 * matchesItem, while an optional sorter name and matcher names are stored as enum-name strings and
 * resolved lazily into behavior. filter keeps items that pass both the subclass test and every
 * resolved matcher. sortItems applies the custom sorter and then a stable sort by priority. toJson
 * writes only the exposed constructor fields, and createFilter rebuilds a subclass from those same
 * fields by name.
 */
package org.lansaza.lib.loader.model.filter

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import org.lansaza.app.loader.R
import org.lansaza.config.PermissionRequest
import org.lansaza.lib.loader.LoaderPresetListSettings
import org.lansaza.lib.loader.data.EmptyListItem
import org.lansaza.lib.loader.data.ExtraInfo
import org.lansaza.lib.loader.data.Item
import org.lansaza.lib.loader.options.LoaderListMatchMode
import org.lansaza.lib.loader.options.LoaderListSortMode
import org.lansaza.lib.utils.JsonUtils
import java.util.Locale

abstract class PresetListEntryFilter(
    @Expose
    @SerializedName("name")
    val name: String,
    @Expose
    @SerializedName("custom_sorter")
    val customSorterName: String? = null,
    @Expose
    @SerializedName("custom_matchers")
    val customMatcherNames: List<String> = emptyList(),
) {

    @Transient
    open val isEnabled: Boolean = false
    @Transient
    open val isEditable: Boolean = false
    @Transient
    open val isPinned: Boolean = false
    @Transient
    open val isHidden: Boolean = false
    @Transient
    open val isSortable: Boolean = false
    @Transient
    open val permissionRequest: PermissionRequest? = null
    @Transient
    open val isReady: Boolean = true

    /**
     * A null or unrecognized name makes valueOf throw inside runCatching, which yields null, so a
     * bad stored name is dropped rather than crashing. FAVES and RECENT match when the stored set
     * contains the item's id as a string; a missing setting means no match.
     */
    private fun getMatcherByName(name: String?): Matcher? =
        when (name?.runCatching { LoaderListMatchMode.valueOf(this) }?.getOrNull()) {
            LoaderListMatchMode.FAVES -> object : Matcher {
                override suspend fun match(context: Context, item: Item): Boolean {
                    val settings = LoaderPresetListSettings.getInstance(context)
                    return settings[LoaderPresetListSettings.favesKey]?.contains(item.id().toString()) ?: false
                }
            }
            LoaderListMatchMode.RECENT -> object : Matcher {
                override suspend fun match(context: Context, item: Item): Boolean {
                    val settings = LoaderPresetListSettings.getInstance(context)
                    return settings[LoaderPresetListSettings.recentKey]?.contains(item.id().toString()) ?: false
                }
            }
            else -> null
        }

    /**
     * Returns null for an unknown or null name, and sortItems then keeps the list's incoming
     * order.
     */
    private fun getSorterByName(name: String?): Sorter<Item>? =
        when (name?.runCatching { LoaderListSortMode.valueOf(this) }?.getOrNull()) {
            // DEFAULT keeps the incoming order unchanged.
            LoaderListSortMode.DEFAULT -> Sorter<Item> { context, list -> list.copyList(context) }
            // Produces a different order on each call.
            LoaderListSortMode.RANDOM -> Sorter<Item> { _, list -> list.shuffled() }
            LoaderListSortMode.AZ -> Sorter<Item> { context, list -> list.sortByName(context) }
            LoaderListSortMode.ZA -> Sorter<Item> { context, list -> list.sortByNameDescending(context) }
            LoaderListSortMode.NEW -> Sorter<Item> { context, list -> list.sortByRecent(context) }
            else -> null
        }

    private fun List<Item>.copyList(context: Context) = this.toList()

    /**
     * Case-insensitive by the default locale; sortedBy is stable, so equal titles keep their
     * relative order.
     */
    private fun List<Item>.sortByName(context: Context) =
        this.sortedBy { it.title(context).lowercase(Locale.getDefault()) }

    /**
     * Reversing the ascending result also reverses the order among equal titles.
     */
    private fun List<Item>.sortByNameDescending(context: Context) =
        this.sortByName(context).reversed()

    // Entries without a timestamp count as the newest ones
    private fun List<Item>.sortByRecent(context: Context) =
        this.sortedBy { it.lastUsed(context).let { f -> if (f > 0) f else Long.MAX_VALUE } }
            .reversed()

    /**
     * Resolved once per instance on first use; an unrecognized name leaves it null for good.
     */
    private val customSorter: Sorter<Item>? by lazy<Sorter<Item>?> {
        getSorterByName(customSorterName)
    }

    /**
     * mapNotNull silently drops unrecognized names, yet countCriteria still counts them.
     */
    private val customMatchers by lazy {
        customMatcherNames.mapNotNull { getMatcherByName(it) }
    }

    /**
     * matchesItem runs first and short-circuits the matchers. all() on an empty matcher list is
     * true, so with no custom matchers only the subclass decides. The suspend calls work because
     * filter is inline.
     */
    suspend fun <T : Item> filter(context: Context, list: List<T>) = list.filter { item ->
        matchesItem(context, item) &&
            customMatchers.all { it.match(context, item) }
    }

    /**
     * For example, sorter "AZ" with two matcher names gives 1 + 2 = 3, while a null or "DEFAULT"
     * sorter with no matchers gives 0.
     */
    fun countCriteria() =
        (if (customSorterName == null || customSorterName == LoaderListSortMode.DEFAULT.toString()) 0 else 1) + customMatcherNames.size

    protected abstract fun matchesItem(context: Context, item: Item): Boolean

    open fun getExtraInfo(context: Context): ExtraInfo? = null

    open fun getEmptyState(context: Context): EmptyListItem? = EmptyListItem(
        R.drawable.ic_action_search,
        R.string.load_preset_search_empty,
        R.string.load_preset_search_empty_desc
    )

    open fun getSummary(context: Context): String? = null

    @Suppress("UNCHECKED_CAST")
    fun <T : Item> sortItems(context: Context, list: List<T>): List<T> {
        // The cast cannot fail at runtime because generics are erased. sortedWith is stable, so
        // the custom order survives among items of equal priority.
        return ((customSorter as? Sorter<T>)?.sort(context, list) ?: list)
            .sortedWith(PriorityComparator())
    }

    fun toJson(): String = JsonUtils.gson.newBuilder()
        .excludeFieldsWithoutExposeAnnotation()
        .create()
        .toJson(this)

    private fun interface Sorter<T> {
        fun sort(context: Context, list: List<T>): List<T>
    }

    companion object {
        const val createPresetKey = "create_preset"
        const val importPresetKey = "import_preset"
        const val exploreKey = "explore"

        /**
         * Any other name returns null; "explore" matches exploreKey.
         */
        fun createFilter(
            name: String,
            customSorterName: String? = null,
            customMatcherNames: List<String> = emptyList()
        ): PresetListEntryFilter? = when (name) {
            "library" -> LibraryFilter(customSorterName, customMatcherNames)
            "backups" -> BackupsFilter(customSorterName, customMatcherNames)
            "explore" -> DefaultFilter(customSorterName, customMatcherNames)
            else -> null
        }

    }

    private interface Matcher {
        suspend fun match(context: Context, item: Item): Boolean
    }

    /**
     * Sorts by ascending priority. Non-Item values and null priorities compare lowest, so they
     * come first.
     */
    class PriorityComparator<T> : Comparator<T> {
        override fun compare(item1: T, item2: T): Int {
            return compareValues((item1 as? Item)?.priority(), (item2 as? Item)?.priority())
        }
    }


}
