/*
 * Models one row of a settings list, with a fixed key and type plus mutable display and behaviour
 * fields. Instances are built through create, which runs a configuration lambda on a new entry.
 * Title and display text are resolved against a Context when they are read, and string resources
 * win over plain text.
 */
package org.lansaza.lib.appsettings.data

import android.content.Context
import android.text.SpannedString
import android.text.TextUtils
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import org.lansaza.lib.extensions.toLabel

data class AppSettingsEntry private constructor(
    val key: String = "",
    val type: AppSettingsEntryType = AppSettingsEntryType.SETTINGS_OPTION,

    @StringRes
    var titleRes: Int? = null,

    var titleString: CharSequence? = null,

    @StringRes
    var textPrefixRes: Int? = null,

    var textSuffix: CharSequence? = null,

    @DrawableRes
    var iconDrawableRes: Int? = null,

    var hideLeftControlIcon: Boolean = false,

    var isRadioButton: Boolean = false,

    var isRadioButtonChecked: Boolean = false,

    var isLoading: Boolean = false,

    var value: Any? = null,

    var visible: Boolean = true,

    var clickCallback: ((AppSettingsEntry) -> Unit)? = null,

    var shouldStoreValue: (Any?) -> Boolean = { true },

    var entryEnabled: Boolean = true
) {

    // titleRes wins over titleString, and if both are null the title is an empty string.
    fun getTitle(context: Context): CharSequence = titleRes?.let {
        context.getString(it)
    } ?: titleString ?: ""

    // With a prefix resource of "Volume" and a value of 5, the result is "Volume 5". A non-null
    // textSuffix replaces the value text and keeps its spans.
    fun getDisplayText(context: Context): CharSequence {

        val first = textPrefixRes?.let {
            context.getString(it) + " "
        } ?: ""

        return TextUtils.concat(
            SpannedString(first),
            // Text suffix could be a span so use the span here
            textSuffix ?: SpannedString(getDisplayValue(context))
        )
    }

    // Enums are shown through toLabel and other values through toString. A null value shows
    // nothing.
    private fun getDisplayValue(context: Context): String = when (val v = value) {
        null -> ""
        is Enum<*> -> v.toLabel(context)
        else -> v.toString()
    }

    companion object {
        /**
         * The lambda runs on the new entry before it is returned, so it can set any of the var
         * fields.
         */
        fun create(
            key: String = "",
            type: AppSettingsEntryType = AppSettingsEntryType.SETTINGS_OPTION,
            function: (AppSettingsEntry.() -> Unit)? = null
        ): AppSettingsEntry {
            val entry = AppSettingsEntry(key, type)
            function?.invoke(entry)
            return entry
        }
    }
}
