/*
 * Shows a title and a text line inside a MaterialCardView from an inflated layout, with its look
 * set from XML attributes or from code. The init block sends every attribute through the same
 * public setters that callers use, so both paths behave alike. Each setter looks up its child by
 * id on every call rather than keeping references. Selection is passed on to the card, so the
 * card's selected-state styling follows the view.
 */
package org.lansaza.lib.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import com.google.android.material.card.MaterialCardView
import ef.R

class TwoLinesSelectorView @JvmOverloads constructor(context: Context,
                                                     attrs: AttributeSet? = null,
                                                     defStyleAttr: Int = 0,
                                                     defStyleRes: Int = 0
) : FrameLayout(context, attrs, defStyleAttr, defStyleRes) {

    init {
        // This has to come first, because every setter below finds its child views by id.
        inflate(context, R.layout.k_two_lines_selector_view, this)

        // Style defaults come from defStyleAttr only; the constructor's defStyleRes is not passed
        // here.
        context.obtainStyledAttributes(attrs, R.styleable.TwoLinesSelectorView, defStyleAttr, 0).apply {
            setTitle(getString(R.styleable.TwoLinesSelectorView_selectorTitle))
            // Appearances are applied before colors, so an explicit color attribute overrides the
            // color that comes from the appearance.
            setTitleAppearance(getResourceId(R.styleable.TwoLinesSelectorView_selectorTitleAppearance, android.R.style.TextAppearance_DeviceDefault_Large))
            // A missing color attribute gives null, which setTitleColor ignores, so the
            // appearance's color is kept.
            setTitleColor(getColorStateList(R.styleable.TwoLinesSelectorView_selectorTitleColor))
            setText(getString(R.styleable.TwoLinesSelectorView_selectorText))
            setTextAppearance(getResourceId(R.styleable.TwoLinesSelectorView_selectorTextAppearance, android.R.style.TextAppearance_DeviceDefault))
            setTextColor(getColorStateList(R.styleable.TwoLinesSelectorView_selectorTextColor))
            // With no attributes the card has no corner rounding and a stroke of 1 pixel.
            setCornerRadius(getDimension(R.styleable.TwoLinesSelectorView_selectorCornerRadius, 0f))
            setStrokeWidth(getDimensionPixelSize(R.styleable.TwoLinesSelectorView_selectorStrokeWidth, 1))
            setStrokeColor(getColorStateList(R.styleable.TwoLinesSelectorView_selectorStrokeColor))
            // Assigning isSelected goes through the setSelected override, so the card picks up the
            // initial state as well.
            isSelected = getBoolean (R.styleable.TwoLinesSelectorView_selectorSelected, false)
            recycle()
        }
    }

    fun setText(text: String?) {
        findViewById<TextView>(R.id.selector_text).text = text
    }

    fun setTitle(text: String?) {
        findViewById<TextView>(R.id.selector_title).text = text
    }

    fun setText(@StringRes resId: Int) {
        findViewById<TextView>(R.id.selector_text).setText(resId)
    }

    fun setTitle(@StringRes resId: Int) {
        findViewById<TextView>(R.id.selector_title).setText(resId)
    }


    fun setCornerRadius(radius: Float) {
        findViewById<MaterialCardView>(R.id.selector_card)
            .radius = radius
    }

    /**
     * Keeps the card in step with this view, so a state-based stroke color list can react to
     * selection.
     */
    override fun setSelected(selected: Boolean) {
        super.setSelected(selected)
        findViewById<MaterialCardView>(R.id.selector_card)
            .isSelected = selected
    }

    /**
     * Unlike the text color setters, a null value is passed to the card as is.
     */
    fun setStrokeColor(color: ColorStateList?) {
        findViewById<MaterialCardView>(R.id.selector_card)
            .setStrokeColor(color)
    }

    fun setStrokeWidth(width: Int) {
        findViewById<MaterialCardView>(R.id.selector_card)
            .strokeWidth = width
    }

    fun setTextAppearance(@StyleRes resId: Int) {
        TextViewCompat.setTextAppearance(
            findViewById<TextView>(R.id.selector_text),
            resId
        )
    }

    /**
     * A null color is ignored and the current color stays.
     */
    fun setTextColor(color: ColorStateList?) {
        if (color != null) {
            findViewById<TextView>(R.id.selector_text)
                .setTextColor(color)
        }
    }

    fun setTitleAppearance(@StyleRes resId: Int) {
        TextViewCompat.setTextAppearance(
            findViewById<TextView>(R.id.selector_title),
            resId
        )
    }

    fun setTitleColor(color: ColorStateList?) {
        if (color != null) {
            findViewById<TextView>(R.id.selector_title)
                .setTextColor(color)
        }
    }


}
