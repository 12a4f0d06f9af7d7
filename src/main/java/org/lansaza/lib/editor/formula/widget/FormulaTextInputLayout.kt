/*
 * A material card that combines a formula editor, a top hint, a bottom hint and a row of tip chips
 * into one widget. The init block inflates the child layout first, then applies the styled
 * attributes through the public setters, and then attaches the listeners. Every accessor looks up
 * its child view by id on each call, so no view references are cached. Text edits and cursor moves
 * both go to one callback with the text and cursor position, and a chip click sends that chip's
 * value to a second callback.
 */
package org.lansaza.lib.editor.formula.widget

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.TextView

import androidx.annotation.ColorInt
import androidx.annotation.StyleRes
import androidx.core.widget.TextViewCompat

import com.google.android.material.card.MaterialCardView

import org.lansaza.lib.R.id as Ids
import org.lansaza.lib.R.layout as LayoutRes
import org.lansaza.lib.R.styleable
import org.lansaza.lib.widget.HorizontalChipGroup
import org.lansaza.lib.widget.SelectableEditText

class FormulaTextInputLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleRes: Int = 0
) : MaterialCardView(context, attrs, defStyleRes) {

    /**
     * Gets the editor's live text plus a cursor position both after each edit and after each
     * selection change, so one callback can track text and caret together.
     */
    private var onTextChangedListener: ((CharSequence?, Int) -> Unit)? = null
    private var onChipSelectedListener: ((String) -> Unit)? = null

    fun setOnTextChangedListener(listener: ((CharSequence?, Int) -> Unit)?) {
        onTextChangedListener = listener
    }

    fun setOnChipSelectedListener(listener: ((String) -> Unit)?) {
        onChipSelectedListener = listener
    }

    @ColorInt
    private var hintHighlightColor: Int = Color.GREEN

    @ColorInt
    private var hintErrorColor: Int = Color.RED

    /**
     * Holds the visibility the tip row should use when it has chips; setTips falls back to GONE
     * for an empty list whatever this says, and the default GONE keeps tips hidden until a caller
     * raises it.
     */
    var tipsVisibility: Int = View.GONE
        set(value) {
            field = value
            findViewById<HorizontalChipGroup>(Ids.formula_text_input_tips).visibility = value
        }

    var bottomHintText: CharSequence?
        get() = findViewById<TextView>(Ids.formula_text_input_hint_bottom).text
        set(value) {
            findViewById<TextView>(Ids.formula_text_input_hint_bottom).apply {
                text = value
                // Null or blank text, including whitespace-only such as "  ", hides the hint so it
                // takes no space; any other text shows it.
                visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
            }
        }

    var topHintText: CharSequence?
        get() = findViewById<TextView>(Ids.formula_text_input_hint_top).text
        set(value) {
            findViewById<TextView>(Ids.formula_text_input_hint_top).apply {
                text = value
                visibility = if (value.isNullOrBlank()) View.GONE else View.VISIBLE
            }
        }

    var editorText: CharSequence?
        get() = findViewById<SelectableEditText>(Ids.formula_text_input_editor).editableText
        set(value) {
            findViewById<SelectableEditText>(Ids.formula_text_input_editor)
                    .setText(value)

        }

    init {
        // Must run before anything else in init, because every setter below finds its child by id
        // and those children only exist once this layout is inflated.
        inflate(context, LayoutRes.k_formula_text_input_layout, this)
        context.obtainStyledAttributes(attrs, styleable.FormulaTextInputLayout).apply {
            // Appearances are applied only when the attribute is present and before the colors, so
            // an explicit color attribute overrides any color the appearance carries.
            if (hasValue(styleable.FormulaTextInputLayout_formulaTextAppearance)) {
                setEditorTextAppearance(getResourceId(styleable.FormulaTextInputLayout_formulaTextAppearance, 0))
            }
            if (hasValue(styleable.FormulaTextInputLayout_formulaHintTextAppearance)) {
                setHintTextAppearance(getResourceId(styleable.FormulaTextInputLayout_formulaHintTextAppearance, 0))
            }
            setHintTextColor(getColor(styleable.FormulaTextInputLayout_formulaHintTextColor, Color.WHITE))
            hintHighlightColor = getColor(styleable.FormulaTextInputLayout_formulaHintHighlightColor, Color.GREEN)
            hintErrorColor = getColor(styleable.FormulaTextInputLayout_formulaHintErrorColor, Color.RED)
            setEditorTextColor(getColor(styleable.FormulaTextInputLayout_formulaTextColor, Color.WHITE))
            setHintBackgroundColor(getColor(styleable.FormulaTextInputLayout_formulaHintBackgroundColor, Color.BLACK))
            recycle()
        }
        findViewById<SelectableEditText>(Ids.formula_text_input_editor).apply {
            addTextChangedListener(object : TextWatcher {
                override fun afterTextChanged(editable: Editable?) {
                    // Reports the cursor as it is after the edit, e.g. typing one character at
                    // position 3 reports 4.
                    onTextChangedListener?.invoke(editable, selectionStart)
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

            })
            // Moving the caret without editing also calls the text listener, with the unchanged
            // text and the new selection start.
            setOnSelectionChangedListener { selStart, _ ->
                onTextChangedListener?.invoke(editableText, selStart)
            }
        }
        findViewById<HorizontalChipGroup>(Ids.formula_text_input_tips)
                .setOnChipClickListener {
                    // Clicks that deliver a null chip are dropped.
                    it?.let { onChipSelectedListener?.invoke(it.value) }
                }
    }

    fun setHintBackgroundColor(@ColorInt color: Int) {
        findViewById<TextView>(Ids.formula_text_input_hint_top).setBackgroundColor(color)
        findViewById<TextView>(Ids.formula_text_input_hint_bottom).setBackgroundColor(color)
    }

    fun setHintTextAppearance(@StyleRes textAppearanceRes: Int) {
        TextViewCompat.setTextAppearance(findViewById(Ids.formula_text_input_hint_top),
                textAppearanceRes)
        TextViewCompat.setTextAppearance(findViewById(Ids.formula_text_input_hint_bottom),
                textAppearanceRes)
        findViewById<HorizontalChipGroup>(Ids.formula_text_input_tips)
                .setChipTextAppearance(textAppearanceRes)
    }

    fun setHintTextColor(@ColorInt color: Int) {
        findViewById<TextView>(Ids.formula_text_input_hint_top).setTextColor(color)
        findViewById<TextView>(Ids.formula_text_input_hint_bottom).setTextColor(color)
        findViewById<HorizontalChipGroup>(Ids.formula_text_input_tips)
                .setChipTextColor(ColorStateList.valueOf(color))
    }

    fun setEditorTextAppearance(@StyleRes textAppearanceRes: Int) {
        TextViewCompat.setTextAppearance(findViewById(Ids.formula_text_input_editor),
                textAppearanceRes)
    }

    fun setEditorTextColor(@ColorInt color: Int) {
        findViewById<SelectableEditText>(Ids.formula_text_input_editor)
                .setTextColor(color)
    }

    fun setTips(tips: List<Pair<CharSequence, CharSequence>>?) {
        findViewById<HorizontalChipGroup>(Ids.formula_text_input_tips).let { hg ->
            hg.visibility = if (tips.isNullOrEmpty()) View.GONE else tipsVisibility
            // A null list becomes an empty one, which clears any chips set before.
            hg.setChips(tips?.map { HorizontalChipGroup.Chip2(it.first.toString(), it.second) } ?: emptyList())
        }
    }

    /**
     * Replaces the span between start and end (by default the current selection) with text and
     * then collapses the selection to one cursor.
     */
    fun insertText(text: CharSequence?, start: Int? = null, end: Int? = null, cursor: Int? = null) {
        findViewById<SelectableEditText>(Ids.formula_text_input_editor).apply {
            val iStart = start ?: selectionStart
            val iEnd = end ?: selectionEnd
            // By default the cursor goes just after the inserted text; e.g. selection 5..2 and
            // text "ab" give 2 + 2 = 4.
            val newCursor = cursor ?: iStart.coerceAtMost(iEnd) + (text?.length ?: 0)
            // Uses min and max of the two ends so a backwards selection such as 5..2 still
            // replaces the range 2..5.
            this.text?.replace(iStart.coerceAtMost(iEnd), iStart.coerceAtLeast(iEnd), text, 0,
                    text?.length ?: 0)
            setSelection(newCursor, newCursor)
        }
    }
}
