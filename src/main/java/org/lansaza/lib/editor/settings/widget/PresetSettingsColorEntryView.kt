/*
 * Shows an entry whose value is a colour. After the base binding, the value's string is parsed
 * into a colour and used to tint the value button. The button's text colour is chosen against that
 * tint.
 */
package org.lansaza.lib.editor.settings.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import com.google.android.material.button.MaterialButton
import org.lansaza.app.resources.R
import org.lansaza.lib.editor.settings.data.SettingsEntry
import org.lansaza.lib.extensions.contrastColor
import org.lansaza.lib.extensions.getThemeColor
import org.lansaza.lib.extensions.parseColor

class PresetSettingsColorEntryView@JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : PresetSettingsPropertyEntryView(context, attrs, defStyleAttr) {

    override fun getContentLayout() = R.layout.k_preset_editor_entry_simple
    override fun bindEntry(entry: SettingsEntry) {
        super.bindEntry(entry)
        // toString() is applied before parseColor, so the stored value is used as text whatever
        // its type.
        val colorValue = entry.value.toString().parseColor()
        findViewById<MaterialButton>(R.id.settings_entry_value).apply {
            backgroundTintList = ColorStateList.valueOf(colorValue)
            // contrastColor chooses between the theme's primary and inverse primary text colours,
            // so that the label stays readable on the tinted button.
            setTextColor(
                colorValue.contrastColor(
                    getThemeColor(context, android.R.attr.textColorPrimary),
                    getThemeColor(context, android.R.attr.textColorPrimaryInverse)
                )
            )
        }

    }
}
