/*
 * Turns a mixed list of Item objects into a RecyclerView of cards, one card kind per item class.
 * getItemViewType maps each item's class to an integer type. onCreateViewHolder builds the card
 * for that type and wires its holder's click lambdas to LoaderCallback, some of them through the
 * install-or-open rules in handleEntryAction and handlePackAction. onBindViewHolder then casts the
 * item at the position to the class its holder expects. The adapter's settable properties are
 * shared state that holders read when they are built or bound, so they should be set before items
 * is assigned.
 */
package org.lansaza.lib.loader.model

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import org.lansaza.app.loader.R
import org.lansaza.lib.loader.data.APKPresetPack
import org.lansaza.lib.loader.data.FeaturedPresetPack
import org.lansaza.lib.loader.data.PresetEntry
import org.lansaza.lib.loader.data.ActionButtonsItem
import org.lansaza.lib.loader.data.LocalPresetItem
import org.lansaza.lib.loader.data.AdEntry
import org.lansaza.lib.loader.data.CurrentSpaceItem
import org.lansaza.lib.loader.data.EmptyListItem
import org.lansaza.lib.loader.data.ExtraInfo
import org.lansaza.lib.loader.data.FeatureFilterEntry
import org.lansaza.lib.loader.data.FilterHeaderItem
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.data.PackHeaderItem
import org.lansaza.lib.loader.data.EntryGroup
import org.lansaza.lib.loader.data.FeaturedSection
import org.lansaza.lib.loader.data.Item
import org.lansaza.lib.loader.data.status
import org.lansaza.lib.loader.model.filter.DefaultFilter
import org.lansaza.lib.loader.options.LoaderListViewStyle
import org.lansaza.lib.loader.widget.LoaderCard
import org.lansaza.lib.loader.widget.PackHeaderCard
import org.lansaza.lib.loader.widget.PresetFeaturesFilterCard
import org.lansaza.lib.loader.widget.PresetPackListCard
import org.lansaza.lib.loader.widget.SectionFilterHeaderCard

/**
 * All user actions from the cards leave through callback, and the adapter keeps no selection or
 * action state of its own.
 */
internal class LoaderAdapter(
    private val callback: LoaderCallback
) : RecyclerView.Adapter<CardHolder<out LoaderCard>>() {

    /**
     * These view type numbers link getItemViewType and onCreateViewHolder. They only need to be
     * distinct, and a new item kind needs a constant, a branch in both methods and a bind branch.
     */
    companion object {
        private const val PRESET_PACK_LIST_TYPE = 1
        private const val PRESET_ENTRY_TYPE = 2
        private const val LOCAL_ENTRY_TYPE = 3
        private const val SECTION_FILTER_HEADER_TYPE = 4
        private const val FILTER_HEADER_TYPE = 5
        private const val ACTION_BUTTONS_TYPE = 6
        private const val PACK_HEADER_TYPE = 7
        private const val PRESET_PACK_TYPE = 8
        private const val FEATURES_FILTER_TYPE = 9
        private const val CURRENT_SPACE_TYPE = 10
        private const val EMPTY_LIST_TYPE = 11
        private const val TEXT_HEADER_TYPE = 12
        private const val ADS_TYPE = 13

    }

    /**
     * Every assignment calls notifyDataSetChanged, so the whole list is rebound with no diffing,
     * even when the same list is assigned again.
     */
    var items: List<Item> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }
    /**
     * Read only at bind time, and only by LocalPresetHolder and PresetEntryCardHolder. Changing it
     * does not notify, so the change shows only after the next rebind, such as the next items
     * assignment.
     */
    var backgroundDrawable: Drawable? = null
    /**
     * Read only when a PresetPackListCard is created, so cards that already exist keep whatever
     * decoration they got then.
     */
    var itemDecoration: RecyclerView.ItemDecoration? = null
    /**
     * Passed with backgroundDrawable and enabled to the same two holders on each bind.
     */
    var viewStyle: LoaderListViewStyle = LoaderListViewStyle.NORMAL
    var enabled: Boolean = false

    private fun openEntry(entry: PresetEntry) {
        if (entry.pack is APKPresetPack) {
            callback.openApkPack(entry.pack as APKPresetPack)
        } else {
            callback.openPresetEntry(entry)
        }
    }

    /**
     * Installs only when the entry's pack is available but not installed. Every other status pair,
     * including not installed and not available, falls through to apply.
     */
    private fun handleEntryAction(entry: PresetEntry) {
        if (!entry.pack.status.isInstalled && entry.pack.status.isAvailable) {
            callback.install(entry)
        } else {
            callback.apply(entry)
        }
    }

    /**
     * Only a FeaturedPresetPack can trigger an install. Any other PresetPack subtype opens,
     * whatever its status.
     */
    private fun handlePackAction(pack: PresetPack) {
        if (pack is FeaturedPresetPack &&
            !pack.status.isInstalled &&
            pack.status.isAvailable
        ) {
            callback.install(pack)
        } else {
            callback.openPack(pack)
        }
    }

    /**
     * Chooses the branch by holder class and trusts that the item at this position is the class
     * that getItemViewType paired with that holder. A mismatch throws ClassCastException, and a
     * holder class with no branch is left unbound.
     */
    override fun onBindViewHolder(holder: CardHolder<out LoaderCard>, position: Int) {
        if (holder is CurrentSpaceHolder) {
            holder.bind(items[position] as CurrentSpaceItem)
        } else if (holder is LocalPresetHolder) {
            holder.bind(items[position] as LocalPresetItem, backgroundDrawable,viewStyle,enabled)
        } else if (holder is PresetEntryCardHolder) {
            holder.bind(items[position] as PresetEntry, backgroundDrawable,viewStyle,enabled)
        } else if (holder is PresetPackListHolder) {
            holder.bind(items[position] as EntryGroup)
        } else if (holder is PresetPackCardHolder) {
            // The click lambda reads items[position] when it is clicked, not when it is bound.
            // After items is replaced, it opens whatever pack is at that index in the new list.
            holder.bind(items[position] as PresetPack, true) {
                callback.openPack(items[position] as PresetPack)
            }
        } else if (holder is FilterHeaderHolder) {
            holder.bind(items[position] as FilterHeaderItem)
        } else if (holder is PackHeaderHolder) {
            holder.bind(items[position] as PackHeaderItem)
        } else if (holder is ActionButtonsHolder) {
            holder.bind(items[position] as ActionButtonsItem)
        } else if (holder is SectionFilterHeaderHolder) {
            holder.bind(items[position] as FeaturedSection)
        } else if (holder is PresetFeaturesFilterCardHolder) {
            holder.bind(items[position] as FeatureFilterEntry)
        } else if (holder is EmptyListHolder) {
            holder.bind(items[position] as EmptyListItem)
        } else if (holder is TextHeaderHolder) {
            holder.bind(items[position] as ExtraInfo)
        } else if (holder is AdsCardHolder) {
            holder.bind(items[position] as AdEntry)
        }
    }

    /**
     * Only creates and wires the holder. Item data arrives later in onBindViewHolder, so nothing
     * here may depend on a particular item.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): CardHolder<out LoaderCard> {

        val inflater = LayoutInflater.from(parent.context)
        val item: CardHolder<out LoaderCard> = when (viewType) {
            // Packs picked inside a pack list go through handlePackAction, so featured packs there
            // can install instead of opening.
            PRESET_PACK_LIST_TYPE -> {
                val card = PresetPackListCard(parent.context).apply {
                    itemDecoration?.let {
                        setItemDecoration(it)
                    }
                }
                PresetPackListHolder(
                    card
                ) {
                    handlePackAction(it)
                }
            }

            // Forces the inner card_main to full width and marks the card full span. Full span is
            // copied into the staggered grid params below, so a single pack spans all columns.
            PRESET_PACK_TYPE -> {
                val card = inflater.inflate(
                    R.layout.k_loader_card_preset_pack,
                    parent,
                    false
                ) as LoaderCard
                card.apply {
                    val layoutParams = findViewById<CardView>(R.id.card_main).layoutParams
                    layoutParams.apply {
                        width = ViewGroup.LayoutParams.MATCH_PARENT
                    }
                    // The edited params are assigned back so that the view takes up the new width.
                    findViewById<CardView>(R.id.card_main).layoutParams = layoutParams
                    setFullSpan(true)
                }
                PresetPackCardHolder(
                    card
                )
            }

            PRESET_ENTRY_TYPE -> {
                val card = inflater.inflate(
                    R.layout.k_loader_card_preset_entry,
                    parent,
                    false
                ) as LoaderCard
                // The five lambdas are passed by position: entry action, delete, favorite, pack
                // action and long press. Their order must match the PresetEntryCardHolder
                // constructor.
                PresetEntryCardHolder(
                    card,
                    {
                        item -> handleEntryAction(item)
                    },
                    { item ->
                        callback.onEntryDelete(item)
                    },
                    {
                        callback.onEntryFavorite(it)
                    },
                    {
                        handlePackAction(it)
                    },
                    {
                        callback.onEntryLongPress(it)
                    }
                )
            }

            // Reuses the preset entry layout. Only the holder and its three callbacks (click,
            // favorite, delete) differ from PRESET_ENTRY_TYPE.
            LOCAL_ENTRY_TYPE -> {
                val card = inflater.inflate(
                    R.layout.k_loader_card_preset_entry,
                    parent,
                    false
                ) as LoaderCard
                LocalPresetHolder(
                    card,
                    {
                        callback.onLocalPresetClick(it)
                    },
                    {
                        callback.onLocalPresetFavorite(it)
                    },
                    {
                        callback.onLocalPresetDelete(it)
                    }
                )
            }

            // The first lambda asks for APK pack info and the second opens the APK pack.
            PACK_HEADER_TYPE -> {
                val card = PackHeaderCard(parent.context)
                PackHeaderHolder(
                    card, {
                        callback.onApkPackInfo(it)
                    },
                    {
                        callback.openApkPack(it)
                    }
                )
            }

            ACTION_BUTTONS_TYPE -> {
                val card = inflater.inflate(
                    R.layout.k_loader_card_action_buttons,
                    parent,
                    false
                ) as LoaderCard
                ActionButtonsHolder(
                    card
                ) {
                    callback.onActionButton(it)
                }
            }

            // The first lambda reports a click on the header itself. The second clears filtering
            // by sending a fresh DefaultFilter.
            FILTER_HEADER_TYPE -> {
                val card = inflater.inflate(
                    R.layout.k_loader_card_preset_list_filter_header,
                    parent,
                    false
                ) as LoaderCard
                FilterHeaderHolder(
                    card,
                    {
                        callback.onFilterHeaderClick()
                    },
                    {
                        callback.onFilterSelected(DefaultFilter())
                    }
                )
            }

            // Unlike the filter header, this card sends the filter chosen in the card straight to
            // onFilterSelected.
            SECTION_FILTER_HEADER_TYPE -> {
                val card = SectionFilterHeaderCard(parent.context)
                SectionFilterHeaderHolder(
                    card
                    ) {
                        callback.onFilterSelected(it)
                    }
            }

            FEATURES_FILTER_TYPE -> {
                val card = PresetFeaturesFilterCard(parent.context)
                PresetFeaturesFilterCardHolder(
                    card
                ) {
                        callback.onFeatureFilter(it)
                    }
            }

            // Selection and deletion of the current space go straight to the callback with the
            // item the holder passes.
            CURRENT_SPACE_TYPE -> {
                val card = inflater.inflate(
                    R.layout.k_loader_card_current_space_entry,
                    parent,
                    false
                ) as LoaderCard
                CurrentSpaceHolder(
                    card,
                    { item -> callback.onCurrentSpaceSelected(item)},
                    { item -> callback.onCurrentSpaceDeleted(item)}
                )
            }

            // The empty-list, text-header and ad cards get no callbacks, so the adapter takes no
            // action from them.
            EMPTY_LIST_TYPE -> {
                val card = inflater.inflate(
                    R.layout.k_loader_card_empty_list_item_entry,
                    parent,
                    false
                ) as LoaderCard
                EmptyListHolder(
                    card
                )
            }

            TEXT_HEADER_TYPE -> {
                val card = inflater.inflate(
                    R.layout.k_loader_card_text_header,
                    parent,
                    false
                ) as LoaderCard
                TextHeaderHolder(
                    card
                )
            }

            ADS_TYPE -> {
                val card = inflater.inflate(
                    R.layout.k_loader_card_ads_entry,
                    parent,
                    false
                ) as LoaderCard
                AdsCardHolder(
                    card
                )
            }
            else -> throw RuntimeException("Invalid item view type " + viewType)
        }

        (item.itemView as? LoaderCard)?.also { card ->
            card.layoutParams = StaggeredGridLayoutManager.LayoutParams(
                StaggeredGridLayoutManager.LayoutParams.MATCH_PARENT,
                StaggeredGridLayoutManager.LayoutParams.WRAP_CONTENT
            ).also {
                // Every created card gets fresh staggered grid params with match-parent width and
                // wrap-content height, which replace the params from inflation. Its full-span flag
                // is taken from the card itself, so preset pack cards that called
                // setFullSpan(true) occupy a whole row.
                it.isFullSpan = card.isFullSpan()
            }
        }

        return item
    }

    /**
     * The holder releases its per-item state before the base class finishes recycling it.
     */
    override fun onViewRecycled(holder: CardHolder<out LoaderCard>) {
        holder.recycle()
        super.onViewRecycled(holder)
    }


    override fun getItemCount(): Int = items.size

    /**
     * The checks run top to bottom and the first match wins, so a class that is a subtype of
     * several listed types takes the earliest one. For example, an object that is both an
     * EntryGroup and a PresetPack would get PRESET_PACK_LIST_TYPE. Any other class throws, naming
     * the class and the position.
     */
    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when {
            item is CurrentSpaceItem -> CURRENT_SPACE_TYPE
            item is LocalPresetItem -> LOCAL_ENTRY_TYPE
            item is EntryGroup -> PRESET_PACK_LIST_TYPE
            item is PresetPack -> PRESET_PACK_TYPE
            item is PresetEntry -> PRESET_ENTRY_TYPE
            item is FeaturedSection -> SECTION_FILTER_HEADER_TYPE
            item is FilterHeaderItem -> FILTER_HEADER_TYPE
            item is ActionButtonsItem -> ACTION_BUTTONS_TYPE
            item is PackHeaderItem -> PACK_HEADER_TYPE
            item is FeatureFilterEntry -> FEATURES_FILTER_TYPE
            item is EmptyListItem -> EMPTY_LIST_TYPE
            item is ExtraInfo -> TEXT_HEADER_TYPE
            item is AdEntry -> ADS_TYPE
            else -> throw RuntimeException("Invalid item type ${item::class} $item at $position")
        }
    }
}
