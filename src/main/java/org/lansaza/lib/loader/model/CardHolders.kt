/*
 * Binds each kind of loader row to its card view. Each holder gets its click callbacks at
 * construction and sets text and listeners in bind. Several override unbind to call the card's own
 * recycle, and LocalPresetHolder first clears its menu listener. Preset cards go through
 * CardHolderBase, which records the bound item and applies the shared preview background and title
 * weight before the subclass fills in the rest.
 */
package org.lansaza.lib.loader.model

import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.lansaza.app.loader.R
import org.lansaza.lib.extensions.setVisible
import org.lansaza.lib.loader.data.ActionButtonsItem
import org.lansaza.lib.loader.data.AdEntry
import org.lansaza.lib.loader.data.APKPresetPack
import org.lansaza.lib.loader.data.CurrentSpaceItem
import org.lansaza.lib.loader.data.EmptyListItem
import org.lansaza.lib.loader.data.EntryGroup
import org.lansaza.lib.loader.data.ExtraInfo
import org.lansaza.lib.loader.data.FeaturedSection
import org.lansaza.lib.loader.data.FilterHeaderItem
import org.lansaza.lib.loader.data.Item
import org.lansaza.lib.loader.data.LocalPresetItem
import org.lansaza.lib.loader.data.PackHeaderItem
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.model.filter.FilterDescriptor
import org.lansaza.lib.loader.options.LoaderListViewStyle
import org.lansaza.lib.loader.widget.LoaderCard
import org.lansaza.lib.loader.widget.PackHeaderCard
import org.lansaza.lib.loader.widget.PresetPackListCard
import org.lansaza.lib.loader.widget.SectionFilterHeaderCard
import org.lansaza.lib.widget.BottomSheetMenu

/**
 * Holder of a preset card (k_loader_card_preset_entry): remembers the bound [item], puts the list's
 * preview background behind the preview and bolds the title when asked.
 */
abstract class CardHolderBase<E : Item>(private val card: LoaderCard) : CardHolder<LoaderCard>(card) {

    /**
     * Null until the first bind, and it keeps the last entry after unbind.
     */
    var item: E? = null

    /**
     * Subclasses call this first, so the item, background and typeface are in place before they
     * set the title and listeners.
     */
    open fun bind(entry: E, drawable: Drawable?, style: LoaderListViewStyle, highlightTitle: Boolean) {
        item = entry
        card.findViewById<ImageView>(R.id.card_entry_preview).background = drawable
        card.findViewById<TextView>(R.id.card_entry_title).setTypeface(null, if (highlightTitle) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Loads the image into the preview view's image slot, leaving the background set by bind
     * behind it.
     */
    protected fun loadPreview(uri: String?) {
        Glide.with(card).load(uri).into(card.findViewById<ImageView>(R.id.card_entry_preview))
    }
}

class CurrentSpaceHolder(
    private val card: LoaderCard,
    private val onSelected: (CurrentSpaceItem) -> Unit,
    private val onDeleted: (CurrentSpaceItem) -> Unit
) : CardHolder<LoaderCard>(card) {

    /**
     * The title is the fixed active-space string, not taken from the item. The long click returns
     * true, so a long press reports a delete without also firing the click.
     */
    fun bind(item: CurrentSpaceItem) {
        card.findViewById<TextView>(R.id.card_title).text = card.context.getString(R.string.loader_active_space)
        card.setOnClickListener { onSelected(item) }
        card.setOnLongClickListener {
            onDeleted(item)
            true
        }
    }

    override fun unbind() = card.recycle()
}

class LocalPresetHolder(
    private val card: LoaderCard,
    private val onClick: (LocalPresetItem) -> Unit,
    private val onFave: (LocalPresetItem) -> Unit,
    private val onDelete: (LocalPresetItem) -> Unit
) : CardHolderBase<LocalPresetItem>(card) {

    /**
     * The entry's title is read again on every bind, using the card's context.
     */
    override fun bind(entry: LocalPresetItem, drawable: Drawable?, style: LoaderListViewStyle, highlightTitle: Boolean) {
        super.bind(entry, drawable, style, highlightTitle)
        card.findViewById<TextView>(R.id.card_entry_title).text = entry.title(card.context)
        card.setOnClickListener { onClick(entry) }
        // A new dialog and menu are built on every tap, and each action dismisses the dialog after
        // running its callback.
        card.findViewById<TextView>(R.id.card_entry_menu).setOnClickListener {
            val dialog = BottomSheetDialog(card.context)
            val menu = LayoutInflater.from(card.context).inflate(R.layout.k_loader_bottomsheet, null) as BottomSheetMenu
            menu.setShowHeader(false)
            menu.addAction(BottomSheetMenu.BottomSheetMenuItemAction(R.drawable.ic_favourites, R.string.action_add_to_faves) {
                onFave(entry)
                dialog.dismiss()
            })
            menu.addAction(BottomSheetMenu.BottomSheetMenuItemAction(R.drawable.ic_action_delete, R.string.loader_action_preset_delete) {
                onDelete(entry)
                dialog.dismiss()
            })
            dialog.setContentView(menu)
            dialog.show()
        }
    }

    /**
     * The menu listener captures the bound entry, so it is cleared before the card is reused for
     * another row.
     */
    override fun unbind() {
        card.findViewById<TextView>(R.id.card_entry_menu).setOnClickListener(null)
        card.recycle()
    }
}

class PresetPackListHolder(
    private val card: PresetPackListCard,
    private val onPackSelected: (PresetPack) -> Unit
) : CardHolder<PresetPackListCard>(card) {

    /**
     * Only the group's PresetPack rows are shown; other item types in it are dropped.
     */
    fun bind(group: EntryGroup) = card.setPacks(group.entries.filterIsInstance<PresetPack>(), onPackSelected)
}

class FilterHeaderHolder(
    private val card: LoaderCard,
    private val onClick: () -> Unit,
    private val onClear: () -> Unit
) : CardHolder<LoaderCard>(card) {

    /**
     * The clear button is shown only when canExpand is set.
     */
    fun bind(item: FilterHeaderItem) {
        card.findViewById<TextView>(R.id.card_title).text = item.headerText
        card.findViewById<TextView>(R.id.card_filter_text).apply {
            text = item.filterText
            setOnClickListener { onClick() }
        }
        card.findViewById<TextView>(R.id.card_filter_clear).apply {
            setVisible(item.canExpand)
            setOnClickListener { onClear() }
        }
    }
}

class PackHeaderHolder(
    private val card: PackHeaderCard,
    private val onInfo: (APKPresetPack) -> Unit,
    private val onOpen: (APKPresetPack) -> Unit
) : CardHolder<PackHeaderCard>(card) {

    /**
     * A tap opens the pack; a long tap shows its info and consumes the event.
     */
    fun bind(item: PackHeaderItem) {
        card.textView.text = item.pack.getTitle(card.context)
        card.setOnClickListener { onOpen(item.pack) }
        card.setOnLongClickListener {
            onInfo(item.pack)
            true
        }
    }

    override fun unbind() = card.recycle()
}

class ActionButtonsHolder(
    private val card: LoaderCard,
    private val onAction: (Int) -> Unit
) : CardHolder<LoaderCard>(card) {

    /**
     * The label is a string resource id; a click hands actionId to the callback.
     */
    fun bind(item: ActionButtonsItem) {
        card.findViewById<TextView>(R.id.card_action_button).apply {
            setText(item.label)
            setOnClickListener { onAction(item.actionId) }
        }
    }
}

class SectionFilterHeaderHolder(
    private val card: SectionFilterHeaderCard,
    private val onFilterSelected: (FilterDescriptor) -> Unit
) : CardHolder<SectionFilterHeaderCard>(card) {

    /**
     * A click applies the section's filter descriptor.
     */
    fun bind(section: FeaturedSection) {
        card.textView.text = section.title
        card.setOnClickListener { onFilterSelected(section.filter) }
    }

    override fun unbind() = card.recycle()
}

class EmptyListHolder(private val card: LoaderCard) : CardHolder<LoaderCard>(card) {

    /**
     * The icon, title and description are all resource ids, resolved here.
     */
    fun bind(item: EmptyListItem) {
        card.findViewById<ImageView>(R.id.card_empty_icon).setImageResource(item.icon)
        card.findViewById<TextView>(R.id.card_title).setText(item.title)
        card.findViewById<TextView>(R.id.card_empty_description).setText(item.description)
    }
}

class TextHeaderHolder(private val card: LoaderCard) : CardHolder<LoaderCard>(card) {

    fun bind(item: ExtraInfo) {
        card.findViewById<TextView>(R.id.card_title).text = item.text
    }
}

/**
 * The place of an ad: no ad network is joined, so the card stays as inflated.
 */
class AdsCardHolder(card: LoaderCard) : CardHolder<LoaderCard>(card) {

    fun bind(item: AdEntry) {}
}
