/*
 * Edits a switch global's mode, timer and formula in one vertical view: a spinner of
 * GlobalSwitchMode labels, then a number field and a formula field. Picking a mode calls
 * updateFields, which hides whichever field the mode has no use for. setValues fills all three at
 * once.
 */
package org.lansaza.lib.editor.dialogs

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import org.lansaza.lib.options.GlobalSwitchMode
import org.lansaza.lib.utils.EnumOptionUtils
import org.lansaza.lockscreen.R

/**
 * How a switch global turns itself on (or off): by hand, after a timer in seconds, or when a
 * formula says so. Only the field the chosen mode needs is shown.
 */
class GlobalVarSwitchModeView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs), AdapterView.OnItemSelectedListener {

    private val modeSpinner = Spinner(context)
    private val timerField = EditText(context).apply {
        inputType = InputType.TYPE_CLASS_NUMBER
        hint = context.getString(R.string.global_switch_timer)
    }
    private val formulaField = EditText(context).apply {
        hint = context.getString(R.string.global_switch_formula)
    }

    /**
     * Spinner positions are taken as enum constant indexes; with no selection, position -1 is
     * raised to 0, the first constant.
     */
    var mode: GlobalSwitchMode
        get() = EnumOptionUtils.getEnumConstant(
            GlobalSwitchMode::class.java.name,
            modeSpinner.selectedItemPosition.coerceAtLeast(0)
        ) as GlobalSwitchMode
        set(value) {
            // updateFields is called directly, so visibility matches the new mode at once and does
            // not wait for the listener.
            modeSpinner.setSelection(value.ordinal)
            updateFields()
        }

    /**
     * Empty text, or a number too large for Int, reads as 0; for example 99999999999 gives 0.
     */
    var timer: Int
        get() = timerField.text.toString().toIntOrNull() ?: 0
        set(value) = timerField.setText(value.toString())

    /**
     * The getter returns the field's text and never null, even after null was set.
     */
    var formula: String?
        get() = formulaField.text.toString()
        set(value) = formulaField.setText(value)

    init {
        orientation = VERTICAL
        modeSpinner.adapter = ArrayAdapter(
            context, android.R.layout.simple_spinner_dropdown_item,
            EnumOptionUtils.getLabels(context, GlobalSwitchMode::class.java.name)
        )
        modeSpinner.onItemSelectedListener = this
        addView(modeSpinner, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(timerField, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        addView(formulaField, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))
        // Runs once so the initial visibility fits the first mode before any selection event.
        updateFields()
    }

    fun setValues(mode: GlobalSwitchMode, timer: Int, formula: String?) {
        this.mode = mode
        this.timer = timer
        this.formula = formula
    }

    private fun updateFields() {
        timerField.visibility = if (mode.hasTimer()) View.VISIBLE else View.GONE
        formulaField.visibility = if (mode.expressionSupported()) View.VISIBLE else View.GONE
    }

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = updateFields()

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
