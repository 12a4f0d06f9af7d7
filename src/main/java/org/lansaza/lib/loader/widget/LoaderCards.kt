/*
 * Concrete cards for the loader list's full-width rows: text headers, a horizontal strip of pack
 * cards, and a chip group of preset features. Each card sets full span in init, so all of them
 * stretch across the whole grid. The pack strip builds a fresh adapter on every setPacks call and
 * binds each pack through PresetPackCardHolder. The feature card sends chip taps to a listener
 * that is looked up at tap time, so the listener can be set before or after setVariant.
 */
package org.lansaza.lib.loader.widget

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import org.lansaza.app.loader.R
import org.lansaza.config.variants.PresetVariant
import org.lansaza.lib.loader.data.PresetFeatureEnum
import org.lansaza.lib.loader.data.PresetPack
import org.lansaza.lib.loader.model.PresetPackCardHolder

/**
 * A card with one line of text: the header of an app's pack or of a featured section.
 */
open class TextLoaderCard(context: Context) : LoaderCard(context) {

    /**
     * The text view is created and added in the property initializer, so it is the card's only
     * child before init runs. The padding values are raw pixels, not dp.
     */
    val textView = TextView(context).also {
        it.setPadding(32, 24, 32, 24)
        addView(it)
    }

    init {
        setFullSpan(true)
    }
}

/**
 * Neither header subclass adds anything to TextLoaderCard; only their types differ.
 */
class PackHeaderCard(context: Context) : TextLoaderCard(context)

class SectionFilterHeaderCard(context: Context) : TextLoaderCard(context)

/**
 * A row of packs shown side by side, each on its own pack card.
 */
class PresetPackListCard(context: Context) : LoaderCard(context) {

    /**
     * The layout is horizontal and not reversed, so packs appear along one row in list order.
     */
    private val list = RecyclerView(context).also {
        it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        addView(it)
    }

    init {
        setFullSpan(true)
    }

    /**
     * Each call adds another decoration rather than replacing the previous one.
     */
    fun setItemDecoration(decoration: RecyclerView.ItemDecoration) {
        list.addItemDecoration(decoration)
    }

    /**
     * Every call replaces the adapter, so the strip rebinds from scratch. The adapter reads packs
     * directly, so its size and order at bind time decide what is shown.
     */
    fun setPacks(packs: List<PresetPack>, onPackSelected: (PresetPack) -> Unit) {
        list.adapter = object : RecyclerView.Adapter<PresetPackCardHolder>() {
            override fun getItemCount(): Int = packs.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PresetPackCardHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.k_loader_card_preset_pack, parent, false) as LoaderCard
            )

            override fun onBindViewHolder(holder: PresetPackCardHolder, position: Int) =
                holder.bind(packs[position], packClickCallback = onPackSelected)
        }
    }
}

/**
 * A chip per preset feature of a variant; picking the selected chip again clears the filter.
 */
class PresetFeaturesFilterCard(context: Context) : LoaderCard(context) {

    /**
     * Single selection keeps at most one chip checked; checking another chip unchecks the previous
     * one.
     */
    private val chips = ChipGroup(context).also {
        it.isSingleSelection = true
        addView(it)
    }
    /**
     * Null until set; until then, taps change the chips but report nothing.
     */
    private var listener: ((PresetFeatureEnum?) -> Unit)? = null

    init {
        setFullSpan(true)
    }

    fun setOnFilterSelectedListener(listener: ((PresetFeatureEnum?) -> Unit)?) {
        this.listener = listener
    }

    /**
     * Every variant's presets may use every feature.
     */
    fun setVariant(variant: PresetVariant) {
        // Old chips are removed first, so repeated calls do not stack duplicates.
        chips.removeAllViews()
        PresetFeatureEnum.values().forEach { feature ->
            chips.addView(Chip(context).apply {
                text = feature.label(context)
                isCheckable = true
                // A Chip toggles before its click listener runs, so isChecked already shows the
                // new state. A tap that checks the chip sends its feature, and a tap that unchecks
                // it sends null.
                setOnClickListener { listener?.invoke(if (isChecked) feature else null) }
            }, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        }
    }
}
