/*
 * Shows a row of equally wide buttons, one per text entry, and passes the tapped button's text to
 * onEntryClick. Entries come from a comma separated XML attribute at inflation or from setEntries
 * later. setEntries rebuilds every button with textAppearanceRes and textColor as they are at that
 * moment, so set those two first.
 */
package org.lansaza.lib.editor.core.widget

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat
import com.google.android.material.button.MaterialButton
import org.lansaza.app.resources.R as AppResources
import org.lansaza.lib.extensions.applyButtonStyle

class TextHintBarLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    var onEntryClick: ((text:String) -> Unit)? = null
    @ColorInt
    var textColor: Int = Color.WHITE
    @StyleRes
    var textAppearanceRes: Int? = null


    init {
        context.obtainStyledAttributes(attrs, AppResources.styleable.TextHintBarLayout, defStyleAttr, defStyleRes).apply {
            if (hasValue(AppResources.styleable.TextHintBarLayout_textHintStyleRes)) {
                val resId = getResourceId(AppResources.styleable.TextHintBarLayout_textHintStyleRes, 0)
                textAppearanceRes = resId
            }
            // This is read before the entries below so that buttons built during inflation already
            // use this color and the appearance above.
            textColor = getColor(AppResources.styleable.TextHintBarLayout_textHintColor, Color.WHITE)
            // Entries are given as a comma separated list
            getString(AppResources.styleable.TextHintBarLayout_textHintEntries)?.apply {
                // split does not trim, so "a, b" gives the entries "a" and " b", with the space
                // kept.
                setEntries(split(","))
            }
        }.recycle()
    }

    private fun dispatchEntryClick(button: MaterialButton) {
        // A button with null text reports an empty string instead of null.
        onEntryClick?.invoke(button.text?.toString() ?: "" )
    }

    fun setEntries(entries: List<String>) {
        removeAllViews()
        entries.forEach { value ->
            val button = MaterialButton(context).apply {
                textAppearanceRes?.let {
                    TextViewCompat.setTextAppearance(this, it)
                }
                // This is set after the text appearance so that this color wins over any color the
                // appearance carries.
                setTextColor(textColor)
                text = value
                gravity = Gravity.CENTER
                applyButtonStyle(this)
                setOnClickListener {
                    dispatchEntryClick(this@apply)
                }
            }
            addView(button, LayoutParams(
                0, LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.CENTER
                weight = 1f
            }
            )
        }
    }

    fun reset() {

    }
}
