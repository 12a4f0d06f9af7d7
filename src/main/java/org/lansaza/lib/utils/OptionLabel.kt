package org.lansaza.lib.utils

import android.content.Context
import android.content.res.Resources
import org.lansaza.lib.KLog

interface OptionLabel {

    /**
     * Returns the label to be used in GUI to represent this option, resolved from
     * the string resource named option_<enum class>_<constant name>
     */
    fun label(context: Context): String {
        // Implementers must be enum constants, or this cast throws ClassCastException.
        val enumObj = this as Enum<*>
        val res = context.resources
        // For example, constant DARK of an enum named Theme gives "option_theme_dark".
        val key = "option_" + enumObj.javaClass.simpleName.lowercase() + "_" + enumObj.name.lowercase()

        val resId = res.getIdentifier(key, "string", context.packageName)
        if (resId != 0) {
            try {
                return res.getString(resId)
            } catch (e: Resources.NotFoundException) {
                KLog.warn(TAG, "Resource not found", e)
            }
        }

        KLog.warn(TAG, "Untranslated String: $key")
        // The raw constant name is the fallback when no string resource matches.
        return enumObj.name
    }

    companion object {
        private val TAG = KLog.makeLogTag(OptionLabel::class.java)
    }
}
