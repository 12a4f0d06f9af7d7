/*
 * Holds one ChipGroup inside a horizontal scroll view and rebuilds its chips from a list on each
 * setChips call. Each chip carries its id as its tag, which selectChip uses to check one chip.
 * Taps go to every listener in the list at the moment of the tap.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.HorizontalScrollView
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup

/**
 * One scrolling row of chips, at most one of them selected; a tap reports the tapped chip.
 */
class HorizontalChipGroup @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : HorizontalScrollView(context, attrs, defStyleAttr) {

    /**
     * A chip: [id] identifies it (and is its [value]), [text] is what it shows.
     */
    data class Chip2(val id: String, val text: CharSequence) {
        val value: String
            get() = id
    }

    private val group = ChipGroup(context).apply {
        isSingleLine = true
        isSingleSelection = true
    }
    /**
     * Read at click time, so listeners added after setChips also receive taps on existing chips.
     */
    private val listeners = ArrayList<(Chip2?) -> Unit>()
    @StyleRes
    private var chipTextAppearance: Int = 0
    private var chipTextColor: ColorStateList? = null

    init {
        isHorizontalScrollBarEnabled = false
        addView(group, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT))
    }

    fun setOnChipClickListener(listener: (Chip2?) -> Unit) {
        listeners.clear()
        listeners.add(listener)
    }

    fun addOnChipClickListener(listener: (Chip2?) -> Unit) {
        listeners.add(listener)
    }

    fun setChipTextAppearance(@StyleRes textAppearance: Int) {
        // The style and colour apply only to chips made by a later setChips call.
        chipTextAppearance = textAppearance
    }

    fun setChipTextColor(color: ColorStateList?) {
        chipTextColor = color
    }

    fun setChips(chips: List<Chip2>) {
        // The old chips are removed first, so their checked state is lost; selectChip after
        // setChips restores a selection.
        group.removeAllViews()
        chips.forEach { item ->
            group.addView(Chip(context).apply {
                if (chipTextAppearance != 0) TextViewCompat.setTextAppearance(this, chipTextAppearance)
                chipTextColor?.let { setTextColor(it) }
                text = item.text
                tag = item.id
                isCheckable = true
                // A tap also toggles the chip's checked state, and single selection keeps at most
                // one chip checked. The listener always receives a non-null item here.
                setOnClickListener { listeners.forEach { it(item) } }
            })
        }
    }

    fun setItems(chips: List<Chip2>) = setChips(chips)

    /**
     * Checks the chip with this id and unchecks the others.
     */
    fun selectChip(id: String) {
        // Matches by tag and calls no listener. An id that matches no chip unchecks them all.
        for (i in 0 until group.childCount) {
            (group.getChildAt(i) as? Chip)?.let { it.isChecked = it.tag == id }
        }
    }
}
