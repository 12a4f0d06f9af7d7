/*
 * Shows a single-choice dialog over the constants of an enum and reports the chosen one by its
 * name, for settings stored as strings.
 */
package org.lansaza.lib.dialogs

import android.content.Context
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import org.lansaza.lib.extensions.toLabel

object SettingsDialogs {

    /**
     * Lists the labels of every constant of the value's enum, the current one checked; picking one
     * closes the dialog and hands the constant's name to [onSelected].
     */
    fun showEnumDialog(context: Context, @StringRes titleRes: Int?, value: Enum<*>, onSelected: (String) -> Unit) {
        // declaringJavaClass gives the enum class even for a constant with a body, whose own class
        // is an anonymous subclass; enumConstants is non-null for an enum class.
        val constants = value.declaringJavaClass.enumConstants!!
        // The rows follow declaration order, so the value's ordinal marks the checked row.
        val builder = AlertDialog.Builder(context)
            .setSingleChoiceItems(constants.map { it.toLabel(context) }.toTypedArray(), value.ordinal) { dialog, which ->
                dialog.dismiss()
                // which indexes the same array, so picking the third row gives constants[2].name.
                onSelected(constants[which].name)
            }
            .setNegativeButton(android.R.string.cancel, null)
        // Without a title resource, the dialog has no title.
        titleRes?.let { builder.setTitle(it) }
        builder.show()
    }
}
