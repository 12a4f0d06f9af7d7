/*
 * Starts the picker view at the colour string passed in, with white as the fallback
 * UnitHelper.parseColor is given, and on a selection returns the colour as a string with RESULT_OK
 * and closes.
 */
package org.lansaza.app

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import net.margaritov.preference.colorpicker.ColorPickerDialogView
import org.lansaza.lib.R
import org.lansaza.lib.utils.UnitHelper

/**
 * The colour picker that the editor's colour settings open (org.lansaza.DIALOG_COLOR_PICKER): it
 * starts from org.lansaza.extra.COLOR_PICKER_COLOR and sends the colour chosen on the new colour's
 * panel back as #AARRGGBB; the view keeps the recent colours.
 */
class ColorPickerActivity : KActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.kw_activity_color_picker)
        val picker = findViewById<ColorPickerDialogView>(R.id.color_picker)
        picker.setColor(UnitHelper.parseColor(intent.getStringExtra("org.lansaza.extra.COLOR_PICKER_COLOR"), Color.WHITE))
        // The result key is the one the font picker also uses, so callers read both pickers the
        // same way.
        picker.setOnColorSelected { color ->
            setResult(RESULT_OK, Intent().putExtra("org.lansaza.extra.VALUE_PICKER_RESULT", UnitHelper.colorToString(color)))
            finish()
        }
    }
}
