/*
 * Shows one PresetEntry on a LoaderCard: a preview, the pack's title and circular pack image, a
 * pro tag chip, the title and description, and click, long-click and menu-button handlers. bind
 * wires the views and registers an onMetaDataLoaded callback so the texts refresh when the entry's
 * metadata arrives; recycle undoes that wiring so a reused card keeps nothing from its old entry.
 * showMenu builds a bottom sheet whose actions pass the entry or its pack to the constructor
 * callbacks, which carry out the actual work.
 */
package org.lansaza.lib.loader.model

import android.annotation.SuppressLint
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.MultiTransformation
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import org.lansaza.app.core.R
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.setVisible
import org.lansaza.lib.loader.data.APKPresetPack
import org.lansaza.lib.loader.data.PresetEntry
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.options.LoaderListViewStyle
import org.lansaza.lib.loader.widget.LoaderCard
import org.lansaza.lib.widget.BottomSheetMenu

/**
 * CardHolder for LoaderCard
 *
 * @param card Loader card
 * @param onPresetEntrySelected called on preset file is selected
 */
class PresetEntryCardHolder(
        private val card: LoaderCard,
        private val onPresetEntrySelected: (PresetEntry) -> Unit,
        private val onPresetEntryDeleted: (PresetEntry) -> Unit,
        private val onPresetEntryFave: (PresetEntry) -> Unit,
        private val onPresetPackSelected: (PresetPack) -> Unit,
        private val isPresetEntryFave: (PresetEntry) -> Boolean
) : CardHolderBase<PresetEntry>(card) {

    /**
     * Free up resources
     */
    override fun recycle() {
        super.recycle()
        card.setOnClickListener(null)
        card.findViewById<MaterialButton>(R.id.card_entry_menu).setOnClickListener(null)
        card.setOnLongClickListener(null)
        // Clears the metadata callback before the item is dropped, so a late metadata load cannot
        // rewrite the texts of a card already rebound to another entry.
        item?.onMetaDataLoaded = null
        item = null
        card.recycle()
    }

    /**
     * Bind view with PresetEntry data
     */
    override fun bind(entry: PresetEntry, drawable: Drawable?, style: LoaderListViewStyle, highlightTitle: Boolean) {
        super.bind(entry, drawable, style, highlightTitle)
        val pack = entry.pack

        card.setOnClickListener { onPresetEntrySelected(entry) }
        // The chip is visible only for a licensed pack that is not pro; a pro pack, or any
        // unlicensed pack, hides it.
        if (!pack.license.isPro && pack.license.isLicensed) {
            card.findViewById<Chip>(R.id.card_pack_pro_tag).visibility = View.VISIBLE
        } else {
            card.findViewById<Chip>(R.id.card_pack_pro_tag).visibility = View.GONE
        }

        // Preview
        val previewUri = entry.getResourceUri(card.context)
        logTag() // result unused
        loadPreview(previewUri)

        // Pack
        card.findViewById<AppCompatTextView>(R.id.card_entry_pack_title).setVisible(style != LoaderListViewStyle.COMPACT)
        // In COMPACT style both the pack title and the pack image are hidden.
        card.findViewById<AppCompatImageView>(R.id.card_entry_pack_image).setVisible(style != LoaderListViewStyle.COMPACT)
        card.findViewById<AppCompatTextView>(R.id.card_entry_pack_title).text = pack.getTitle(card.context)
        val packImageUri = pack.getResourceUri(card.context)
        logTag() // result unused
        // CenterCrop first fills the view's bounds, then CircleCrop masks that square into a
        // circle.
        Glide.with(card.findViewById<AppCompatImageView>(R.id.card_entry_pack_image))
                .load(packImageUri)
                .transform(MultiTransformation(CenterCrop(), CircleCrop())).into(card.findViewById<AppCompatImageView>(R.id.card_entry_pack_image))
        // Menu
        card.findViewById<MaterialButton>(R.id.card_entry_menu).setOnClickListener { showMenu(entry) }
        card.setOnLongClickListener {
            showMenu(entry)
            true
        }

        // Fills the texts at once with what the entry already has, before the async metadata fetch
        // completes.
        bindTexts(entry, style)

        // The callback is set before the fetch starts, so it is in place when the fetch reports
        // and the texts are rebound with the same style.
        entry.onMetaDataLoaded = { bindTexts(entry, style) }
        entry.fetchMetaDataAsync(card.context.applicationContext)
    }

    private fun bindTexts(entry: PresetEntry, style: LoaderListViewStyle) {
        // Title
        card.findViewById<AppCompatTextView>(R.id.card_entry_title).text = entry.getTitle(card.context)
        // Description
        card.findViewById<AppCompatTextView>(R.id.card_entry_description).text = entry.getDescription(card.context)
        // Reads back the text just set: the description shows only outside COMPACT style and only
        // when it is neither null nor empty.
        card.findViewById<AppCompatTextView>(R.id.card_entry_description).setVisible(
                style != LoaderListViewStyle.COMPACT
                        && !card.findViewById<AppCompatTextView>(R.id.card_entry_description).text.isNullOrEmpty())
    }

    /**
     * Show entry menu
     *
     * @param entry entry selected
     */
    @SuppressLint("InflateParams")
    private fun showMenu(entry: PresetEntry) {
        val dialog = BottomSheetDialog(card.context)
        // The layout is inflated without a parent, as the dialog becomes its container; the cast
        // requires the layout's root to be a BottomSheetMenu.
        val contentView = LayoutInflater.from(card.context).inflate(R.layout.k_loader_bottomsheet, null) as BottomSheetMenu
        contentView.setTitle(entry.getTitle(card.context))
        contentView.setSubtitle(entry.pack.getTitle(card.context))

        // Only the label depends on the current fave state; the same onPresetEntryFave callback
        // runs either way, and the caller decides whether to add or remove.
        contentView.addAction(BottomSheetMenu.BottomSheetMenuItemAction(
                icon = R.drawable.ic_favourites,
                resString = if (!isPresetEntryFave(entry)) R.string.action_add_to_faves else R.string.action_remote_from_faves) {
            onPresetEntryFave(entry)
            dialog.dismiss()
        })

        contentView.addAction(BottomSheetMenu.BottomSheetMenuItemAction(
                icon = R.drawable.ic_action_expand,
                resString = R.string.loader_action_pack_view) {
            onPresetPackSelected(entry.pack)
            dialog.dismiss()
        })

        // For a pack that is not an APKPresetPack the safe cast yields null, which never equals
        // the package name, so delete is offered. An APKPresetPack gets the action only when its
        // package differs from this app's own.
        if ((entry.pack as? APKPresetPack)?.packageName != card.context.packageName) {
            // Both labels lead to onPresetEntryDeleted; an APK pack is labelled as an uninstall,
            // any other pack as a delete.
            contentView.addAction(BottomSheetMenu.BottomSheetMenuItemAction(
                    icon = R.drawable.ic_action_delete,
                    resString = when (entry.pack) {
                        is APKPresetPack -> R.string.loader_action_pack_uninstall
                        else -> R.string.loader_action_preset_delete
                    }) {
                onPresetEntryDeleted(entry)
                dialog.dismiss()
            })
        }
        dialog.setContentView(contentView)
        dialog.show()
    }
}
