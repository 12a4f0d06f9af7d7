package org.lansaza.lib.editor.core.widget

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.RadioButton
import com.google.android.material.bottomsheet.BottomSheetDialog

import org.lansaza.lib.extensions.toLabel
import org.lansaza.lib.widget.BottomSheetMenu

/**
 * A bottomsheet dialog that will let the user pick from a list of enum values
 */
@SuppressLint("InflateParams")
class PresetEditorEnumBottomSheetDialog(
    context: Context,
    title: String,
    values: List<Enum<*>>,
    selection: List<Enum<*>> = emptyList(),
    multiSelect: Boolean = false,
    onSelect: (Enum<*>) -> Unit,
) : BottomSheetDialog(context) {
    /**
     * The layout root must be a BottomSheetMenu, otherwise construction throws.
     */
    private val menu =
        LayoutInflater.from(context).inflate(org.lansaza.lockscreen.R.layout.k_preset_editor_bottomsheet_menu, null) as BottomSheetMenu

    init {
        setContentView(menu)
        menu.setTitle(title)

        values.forEach { enumValue ->
            // A radio row for a single pick, a check row for multiSelect, checked when selected.
            menu.addView((if (multiSelect) CheckBox(context) else RadioButton(context)).apply {
                text = enumValue.toLabel(context)
                isChecked = selection.contains(enumValue)
                setOnClickListener {
                    // Any pick, even with multiSelect, reports one value and closes the sheet, so
                    // only one value changes per opening.
                    onSelect(enumValue)
                    dismiss()
                }
            })
        }
    }
}
