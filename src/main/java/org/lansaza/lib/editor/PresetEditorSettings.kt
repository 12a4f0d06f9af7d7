package org.lansaza.lib.editor

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.stringPreferencesKey
import org.lansaza.lib.DataStoreSettings
import org.lansaza.lib.options.PreviewBGStyle
import org.lansaza.lib.utils.LazyWithArg

/**
 * Provides access to preset editor specific settings
 */
class PresetEditorSettings private constructor(context: Context) :
    DataStoreSettings(context, "editor_settings") {

    /**
     * Instances come only through this holder, since the constructor is private.
     */
    companion object : LazyWithArg<PresetEditorSettings, Context>(::PresetEditorSettings) {

        /**
         * Stored as a String; Settings defaults to SYSTEM_BACKGROUND.
         */
        val previewBgStyleKey: Preferences.Key<String> = stringPreferencesKey("preview_bg_style")

        data class Settings(
            val previewBGStyle: PreviewBGStyle = PreviewBGStyle.SYSTEM_BACKGROUND
        )

    }


}
