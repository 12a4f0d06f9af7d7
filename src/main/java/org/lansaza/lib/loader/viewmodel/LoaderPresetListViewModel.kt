/*
 * Keeps the preset loader's list state as LiveData: installed packs, favorites, recents, the
 * discover-section toggle, a stack of entry filters and the finished display list. Favorites,
 * recents, the toggle and custom filters are written to LoaderPresetListSettings, and favorites,
 * recents and the toggle flow back into LiveData only through the collector started by
 * loadPreferences, so that method must run for those writes to show up. rescan loads packs on the
 * IO dispatcher and publishes them, and filter turns packs plus one filter into a flat Item list.
 * That list is diffed against the previous one and posted on the main thread.
 */
package org.lansaza.lib.loader.viewmodel

import android.app.Application
import android.content.Context
import android.net.Uri
import androidx.annotation.StringRes
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DiffUtil
import com.google.gson.JsonObject
import java.io.File
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.launch
import org.lansaza.app.loader.R as L
import org.lansaza.config.SpaceId
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.loader.LoaderPresetListSettings
import org.lansaza.lib.loader.Loaders
import org.lansaza.lib.loader.PackLoader
import org.lansaza.lib.loader.data.AdEntry
import org.lansaza.lib.loader.data.CurrentSpaceItem
import org.lansaza.lib.loader.data.EntryGroup
import org.lansaza.lib.loader.data.FeaturedPresetEntry
import org.lansaza.lib.loader.data.FeaturedPresetPack
import org.lansaza.lib.loader.data.FeaturedSection
import org.lansaza.lib.loader.data.FilterHeaderItem
import org.lansaza.lib.loader.data.Item
import org.lansaza.lib.loader.data.LocalPresetItem
import org.lansaza.lib.loader.data.PresetEntry
import org.lansaza.lib.loader.data.PresetListEntry
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.model.DiffResult
import org.lansaza.lib.loader.model.filter.CustomFilter
import org.lansaza.lib.loader.model.filter.DefaultFilter
import org.lansaza.lib.loader.model.filter.FilterDescriptor
import org.lansaza.lib.loader.model.filter.PresetListEntryFilter
import org.lansaza.lib.utils.JsonUtils

class LoaderPresetListViewModel(application: Application) : AndroidViewModel(application) {

    val settings by lazy { LoaderPresetListSettings.getInstance(application) }

    /**
     * Set only from the settings flow in loadPreferences; toggleFave reads the current value to
     * build the next stored set.
     */
    val favorites = MutableLiveData<HashSet<Uri>>(HashSet())
    val recents = MutableLiveData<HashSet<Uri>>(HashSet())
    val packs = MutableLiveData<List<PresetPack>>(emptyList())
    val showDiscoverSection = MutableLiveData<Boolean>(true)
    /**
     * Pairs the DiffUtil result with the list it leads to. The initial empty list means the first
     * filter run already gets a diff against nothing.
     */
    val filteredEntries =
        MutableLiveData<Pair<DiffUtil.DiffResult?, List<Item>>?>(null to emptyList())
    /**
     * The bottom entry is never removed by popFilter, so the stack starts and stays non-empty
     * unless replaced through pushFilter.
     */
    var filterStack = MutableLiveData<List<PresetListEntryFilter>>(listOf(DefaultFilter()))

    /**
     * Holds the latest filter run so a newer call can cancel an older one before it posts stale
     * results.
     */
    private var filterJob: Job? = null
    private var rescanJob: Job? = null

    /**
     * Observes saved preferences for the preset loader
     */
    fun loadPreferences() = viewModelScope.launch(Dispatchers.IO) {
        // The collector lives as long as viewModelScope. Each emission is handed to the main
        // dispatcher because LiveData values are set there.
        settings.settingsFlow().collect {
            viewModelScope.launch(Dispatchers.Main) {
                showDiscoverSection.value = it.showDiscoverSection
                recents.value = it.recents
                favorites.value = it.favorites
            }
        }
    }

    /**
     * Add or remove an uri for favorites
     */
    fun toggleFave(uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        // Converts the stored HashSet to a list so a new uri can go first. An existing uri is
        // removed instead, so calling twice restores the previous membership.
        val newValue = favorites.value?.toMutableList() ?: mutableListOf()
        if (newValue.contains(uri)) {
            newValue.remove(uri)
        } else {
            newValue.add(0, uri)
        }
        // Caps the stored set at 100 uris. With 100 favorites, a new one is kept at the front and
        // one existing uri is dropped, chosen by the set's iteration order.
        val newRecents = newValue.map { it.toString() }.take(100).toSet()
        settings.setValue(LoaderPresetListSettings.favoritesKey(), newRecents)
    }

    /**
     * Toggle the featured preset section visibility
     */
    fun toggleShowDiscoverSection() = viewModelScope.launch(Dispatchers.IO) {
        // A missing value counts as shown, matching the LiveData default, so the first toggle
        // stores false.
        val newValue = !(showDiscoverSection.value ?: true)
        settings.setValue(LoaderPresetListSettings.showDiscoverKey(), newValue)
    }

    /**
     * Adds a new uri to recents
     */
    fun addRecent(uri: Uri) = viewModelScope.launch(Dispatchers.IO) {
        // No duplicate check here: re-adding a uri already in recents puts it at the front, and
        // toSet collapses the repeated string, so the set size stays the same.
        val newValue = recents.value?.toMutableList() ?: mutableListOf()
        newValue.add(0, uri)
        val newRecents = newValue.map { it.toString() }.take(100).toSet()
        settings.setValue(LoaderPresetListSettings.recentsKey(), newRecents)
    }

    /**
     * Restores a preset filter by its unique name, or the last filter
     * saved in datastore preferences if name is null
     */
    fun restoreFilter(filterName: String?) = viewModelScope.launch(Dispatchers.IO) {
        // Falls back from the explicit name to the last saved custom filter name, then to
        // "explore".
        val name = filterName
            ?: settings.getValue(LoaderPresetListSettings.filterNameKey())
            ?: "explore"

        // Reads the same "filter_<name>" key that pushFilter writes. A missing value gives null
        // JSON, which parseFilter still turns into a filter with no matchers.
        val json = settings.getValue(stringPreferencesKey("filter_$name"))
        parseFilter(name, json)?.let {
            // With addToQueue false, the stack is replaced by this single filter rather than
            // stacked on top of the current ones.
            pushFilter(it, false)
        }
    }

    /**
     * Adds a new preset filter to the stack head and saves custom filters
     * in datastore preferences
     */
    fun pushFilter(filter: PresetListEntryFilter, addToQueue: Boolean = true) =
        viewModelScope.launch(Dispatchers.Main) {
            // A fresh list is built each time, so observers get a new instance instead of a
            // mutated one.
            val newList = LinkedList<PresetListEntryFilter>()
            filterStack.value?.takeIf { addToQueue }?.let { newList.addAll(it) }
            newList.add(filter)
            filterStack.value = newList

            viewModelScope.launch(Dispatchers.IO) {
                // Only CustomFilter is persisted. Its name becomes the last-used name that
                // restoreFilter falls back to, and its JSON goes under its own key.
                if (filter is CustomFilter) {
                    settings.setValue(
                        LoaderPresetListSettings.filterNameKey(),
                        filter.name
                    )
                    settings.setValue(
                        stringPreferencesKey("filter_${filter.name}"),
                        filter.toJson()
                    )
                }
            }
        }

    /**
     * Sets filterStack synchronously, so it must be called on the main thread. Example: [Default,
     * A] returns A and leaves [Default]; [Default] alone returns null and stays unchanged.
     */
    fun popFilter(): PresetListEntryFilter? {
        val newList = LinkedList<PresetListEntryFilter>()
        filterStack.value?.let { newList.addAll(it) }
        return if (newList.size > 1) {
            newList.pollLast()?.apply {
                // Rewrite the list
                filterStack.value = newList
            }
        } else null
    }

    /**
     * Reads the optional sorter and matcher strings from the JSON. It returns null when
     * createFilter gives a non-custom filter, in which case restoreFilter pushes nothing.
     */
    private fun parseFilter(name: String, json: String?): CustomFilter? {
        val obj = json?.let { JsonUtils.fromJson(it, JsonObject::class.java) }
        val sortBy = obj?.let { JsonUtils.getString(it, "custom_sorter") }
        val matchers = obj?.let {
            JsonUtils.getArray(it, "custom_matchers")
                ?.map { array -> array.asString }
        } ?: emptyList()
        val filter = PresetListEntryFilter.createFilter(name, sortBy, matchers)

        return filter as? CustomFilter
    }

    fun filter(
        packs: List<PresetPack>,
        filter: PresetListEntryFilter,
        variant: PresetVariant,
        spaceId: SpaceId?,
        showDiscoverSection: Boolean,
        standalone: Boolean,
        hasAds: Boolean
    ) {
        // Only the most recent request may post results, so a still-running earlier pass is
        // cancelled first.
        filterJob?.takeIf { it.isActive }?.cancel()
        filterJob = viewModelScope.launch(Dispatchers.Default) {
            val context = getApplication<Application>()
            // Items are appended in a fixed order: extra info, current space, featured section,
            // installed-pack header and group, editable packs, count header, entries, then empty
            // state.
            val displayItems = mutableListOf<Item>()

            // Filter installed packs
            val installedPacks = packs
                .filterSuspend(context, filter)
                .takeIf { it.isNotEmpty() && filter.isReady }
                ?.let { results ->
                    results.filter { it !is FeaturedPresetPack }
                        .applyFilter(context, filter)
                }

            // Filter preset entries inside packs
            val entries = packs
                .flatMap { it.entries }
                .filterSuspend(context, filter)
                .takeIf { it.isNotEmpty() }
                ?.applyFilter(context, filter)
                ?.let { unsortedList ->
                    if (hasAds) {
                        buildList<Item> {
                            unsortedList.mapIndexed { index: Int, entry: PresetEntry ->
                                add(entry)
                                // index % 4 == 0 puts an ad after the 1st, 5th and 9th entries.
                                // For six entries, the order is E0, Ad, E1, E2, E3, E4, Ad, E5.
                                if (index % 4 == 0) {
                                    // Show an ad every 4 items
                                    add(AdEntry())
                                }
                            }
                        }
                    } else {
                        // Without ads, the sorted PresetEntry list is used as it is.
                        unsortedList
                    }

                }
            filter.getExtraInfo(context)?.let { displayItems += it }

            // Add current space to display list
            if (spaceId != null && filter.isHidden && !standalone) {
                // Shown only for a known space outside standalone mode when the filter is hidden.
                // The first LocalPresetItem whose spaceId matches is wrapped.
                Loaders.getLoaders(context)
                    .filterIsInstance<LocalPresetItem>()
                    .firstOrNull { loader -> loader.spaceId() == spaceId }
                    ?.let { loader -> displayItems.add(CurrentSpaceItem(loader)) }
            }

            // Featured entries (only if allowed by filter and toggle in store)
            packs.filterSuspend(context, filter)
                .takeIf { it.isNotEmpty() && showDiscoverSection && filter.isPinned }
                ?.apply {
                    // Requires filtered packs, the discover toggle and a pinned filter. The
                    // featured header and group are added only when at least one
                    // FeaturedPresetEntry passes the filter.
                    val featuredEntries = filterIsInstance<FeaturedPresetEntry>()
                        .takeIf { it.isNotEmpty() }
                        ?.applyFilter(context, filter)
                    if (featuredEntries != null) {
                        displayItems += FeaturedSection(
                            resolveString(L.string.loader_section_packs_featured),
                            FilterDescriptor()
                        )
                        displayItems += EntryGroup(featuredEntries)
                    }
                }

            // If we have installed packs only append them
            installedPacks?.apply {
                if (filter.isSortable) {
                    // The header reads "<packs label> <pack count> - <variant label> <entry
                    // count>". For example, 3 packs and 12 entries give counts 3 and 12, and ad
                    // items are excluded from the entry count.
                    displayItems += FilterHeaderItem(
                        headerText = "%s %d - %s %d".format(
                            resolveString(L.string.loader_section_packs),
                            this.size,
                            resolveString(variant.labelRes()),
                            entries?.filter { it !is AdEntry }?.count() ?: 0
                        ),
                        filterText = resolveString(L.string.loader_section_installed_packs),
                        hasPacks = true,
                        canExpand = true,
                        canSort = filter.countCriteria()
                    )
                }
                // All installed packs go into the list as one EntryGroup item, not as separate
                // rows.
                displayItems += EntryGroup(installedPacks)
            }

            // Editable list should contain all installed preset packs
            if (filter.isEditable) {
                // Unlike installedPacks, this list does not drop FeaturedPresetPack instances and
                // adds each pack as its own item.
                displayItems += packs.filterSuspend(context, filter)
                    .takeIf { it.isNotEmpty() }
                    ?.let { results ->
                        results.applyFilter(context, filter)
                    } ?: emptyList()
            }
            // This is the alternative header: it is used when no installed-pack header could
            // appear, because installedPacks is null or empty.
            if (installedPacks?.isNotEmpty() != true && filter.isSortable) {
                // Precalculate item count
                displayItems += FilterHeaderItem(
                    headerText = resolveString(L.string.item_count, entries?.filter { it !is AdEntry }?.count() ?: 0),
                    filterText = resolveString(variant.labelRes()),
                    hasPacks = false,
                    canExpand = false,
                    canSort = filter.countCriteria()
                )
            }

            // Append entries to display list
            entries?.apply {
                displayItems += this
            }

            // Append empty state info if needed
            if ((entries?.size ?: 0) == 0 && (installedPacks?.size ?: 0) == 0) {
                // Only when neither entries nor installed packs produced anything, the filter may
                // add its own empty-state item.
                filter.getEmptyState(context)?.let { displayItems += it }
            }

            // Update UI thread
            val oldList = filteredEntries.value?.second
            // The diff is computed on the Default dispatcher, so only the assignment runs on the
            // main thread.
            val diff = oldList?.let {
                DiffUtil.calculateDiff(DiffResult(oldList, displayItems))
            }
            launch(Dispatchers.Main) {
                // This launch is a child of filterJob, so cancelling the job before it runs also
                // drops this posting.
                filteredEntries.value = diff to displayItems
            }
        }
    }

    /**
     * Delegates to the filter's suspending match step; applyFilter below delegates to its sorting
     * step.
     */
    private suspend fun <T : PresetListEntry> List<T>.filterSuspend(
        context: Context,
        filter: PresetListEntryFilter
    ): List<T> = filter.filter(context, this)

    private fun <T : PresetListEntry> List<T>.applyFilter(
        context: Context,
        criteria: PresetListEntryFilter
    ): List<T> = criteria.sortItems(context, this)

    /**
     * Uses the application context, so strings resolve without a view or activity and format args
     * pass through.
     */
    private fun resolveString(@StringRes id: Int, vararg params: Any): String =
        getApplication<Application>().getString(id, *params)

    /**
     * Re-scan the preset storage for preset packs
     */
    fun rescan(
        presetVariant: PresetVariant,
        isProUser: Boolean,
        externalStorageDirectory: File
    ) {
        // A newer rescan cancels the running one so only its result can be published.
        rescanJob?.takeIf { it.isActive }?.cancel()
        rescanJob = viewModelScope.launch(Dispatchers.IO) {
            val newList = PackLoader(
                getApplication(),
                presetVariant,
                isProUser,
                externalStorageDirectory = externalStorageDirectory
            ).rescan()

            // Check changes
            if (packs.value?.size == newList.size &&
                packs.value?.map { it.uri }?.sorted() == newList.map { it.uri }.sorted()
            ) {
                // Only pack count and sorted uris are compared. When they match, the existing
                // packs are kept and no pack is loaded again.
                return@launch
            }

            val context = getApplication<Application>()
            for (item in newList) {
                item.load(
                    context,
                    object : PresetEntry.Filter {
                        // The name is lowercased and stripped of a trailing ".zip" before the
                        // suffix check. With a suffix "_a", "Pack_A.ZIP" becomes "pack_a" and
                        // matches.
                        override fun matches(name: String): Boolean {
                            return name
                                .lowercase(Locale.ROOT)
                                .removeSuffix(".zip")
                                .endsWith(presetVariant.fileSuffix())
                        }
                    })
            }
            launch(Dispatchers.Main) {
                // Published only after every pack in newList has loaded its entries.
                packs.value = newList
            }
        }
    }

}
