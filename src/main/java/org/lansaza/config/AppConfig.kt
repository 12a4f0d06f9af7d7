/*
 * Reads whether the editor should open first on start from local config.
 */
package org.lansaza.config

import android.content.Context
import org.lansaza.config.provider.LocalConfigClient
import org.lansaza.lib.utils.LazyWithArg

class AppConfig private constructor(context: Context) : LocalConfigClient(context, true) {

    val prefersEditorOnStart: Boolean
        get() {
            // The default is null; Kotlin's nullable equals treats null as unequal, so a missing
            // key reads false and "TRUE" reads true.
            return getString(PREF_PREFER_EDITOR, null).equals("true", true)
        }

    override fun invalidateCache() {
        // Nothing to do here
    }

    companion object : LazyWithArg<AppConfig, Context>(::AppConfig) {
        const val PREF_PREFER_EDITOR = "settings_on_start_prefer_editor"
    }

}
