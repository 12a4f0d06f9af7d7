/*
 * Keeps the activity's file name preview in step with the title field, recomputing it after every
 * edit; the other two callbacks do nothing.
 */
package org.lansaza.app

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import org.lansaza.lib.R

class TitleTextWatcher(private val activity: ExportActivity) : TextWatcher {

    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) { }

    override fun afterTextChanged(p0: Editable?) {
        activity.findViewById<TextView>(R.id.edit_filename).text = activity.getFileName()
    }
}
