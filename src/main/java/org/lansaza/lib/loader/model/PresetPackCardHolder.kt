/*
 * Fills a LoaderCard with one PresetPack's click handler, title, entry count, price or pro chip,
 * free chip, subtitle and a circle-cropped image loaded through Glide. For featured packs, the
 * loaded bitmap then goes to Palette, which works asynchronously, and its dominant colour becomes
 * a half-transparent background behind the card content. Each call to bind sets the text and chip
 * views again, so a reused card gets fresh values. unbind removes the click listener so a recycled
 * card stops calling the previous pack's callback.
 */
package org.lansaza.lib.loader.model

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.LayerDrawable
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import java.util.Locale
import org.lansaza.app.base.R
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.extensions.setVisible
import org.lansaza.lib.loader.data.FeaturedPresetPack
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.data.getPricing
import androidx.palette.graphics.Palette
import org.lansaza.lib.loader.glide.GlideLoader
import org.lansaza.lib.loader.widget.LoaderCard

class PresetPackCardHolder(private val card: LoaderCard) : CardHolder<LoaderCard>(card) {
    override fun unbind() {
        super.unbind()
        // Without this, a detached card would still hold the old pack and callback through its
        // listener.
        card.setOnClickListener(null)
    }

    fun bind(pack: PresetPack, showPublisher: Boolean = false, packClickCallback: (PresetPack) -> Unit) {
        card.setOnClickListener { onPackClick(packClickCallback, pack, it) }

        card.findViewById<AppCompatTextView>(R.id.card_pack_title).text = pack.getTitle(card.context)
        card.findViewById<MaterialButton>(R.id.card_pack_entry_count).run {
            setVisible(pack !is FeaturedPresetPack)
        }
        card.findViewById<MaterialButton>(R.id.card_pack_entry_count).text = pack.entries.size.toString()

        // Pro tag
        val proLabel = if (!pack.getPricing().isFree() && pack.getPricing().isPro()) {
            card.context.getString(R.string.loader_item_pro).uppercase(Locale.getDefault())
        } else if (pack.getPricing().getPrice() > 0) {
            "${pack.getPricing().getPrice()}$"
        } else ""
        // A non-free pro pack shows the uppercased pro string. Otherwise a positive price, such as
        // 5, shows "5$". Otherwise the label is empty and the chip is GONE, so it takes no space.
        card.findViewById<Chip>(R.id.card_pack_pro_tag).apply {
            visibility = if (proLabel.isNotEmpty()) View.VISIBLE else View.GONE
            text = proLabel
        }
        // Free tag
        val freeLabel = if (pack.getPricing().isFree() && pack is FeaturedPresetPack && !pack.getPricing().isPro()) {
            card.context.getString(R.string.loader_item_free).uppercase(Locale.getDefault())
        } else ""
        // This chip appears only for featured packs that are free and not pro.
        card.findViewById<Chip>(R.id.card_pack_free_tag).apply {
            visibility = if (freeLabel.isNotEmpty()) View.VISIBLE else View.GONE
            text = freeLabel
        }

        card.findViewById<TextView>(R.id.card_pack_desc).apply {
            // A non-empty version string is shown instead of the description. If both are empty,
            // the view is hidden.
            text = pack.getVersion(card.context).takeIf { it.isNotEmpty() } ?: pack.getDescription(card.context)
            setVisible(!text.isNullOrEmpty())
        }
        val imageUrl = pack.getResourceUri(card.context)
        val tag = logTag
        val message = "Loading $imageUrl"
        Glide.with(card).load(imageUrl).apply(RequestOptions.circleCropTransform()).let {
            GlideLoader.load(it) { drawable ->
                card.findViewById<AppCompatImageView>(R.id.card_pack_image).setImageDrawable(drawable)
                val bitmap = (drawable as BitmapDrawable).bitmap
                if (bitmap != null) {
                    // Only featured packs get a Palette background; generate calls back later with
                    // a palette that may be null.
                    if (pack is FeaturedPresetPack) {
                        Palette.from(bitmap).generate {
                            onPaletteGenerated(this, it)
                        }
                    }
                }
            }
        }

    }

    private fun onPackClick(packClickCallback: (PresetPack) -> Unit, pack: PresetPack, view: View) {
        // The clicked view is not passed on; the caller only gets the pack.
        packClickCallback(pack)
    }

    private fun onPaletteGenerated(holder: PresetPackCardHolder, palette: Palette?) {
        palette?.run {
            val content = holder.card.findViewById<ConstraintLayout>(R.id.card_content)
            // If no dominant swatch exists, the default 0 gives a fully transparent colour.
            val colorDrawable = ColorDrawable(getDominantColor(0))
            LayerDrawable(arrayOf(colorDrawable)).apply {
                // 125 out of 255 draws the colour layer at roughly half opacity.
                alpha = 125
                content.background = this
            }
        }
    }
}
