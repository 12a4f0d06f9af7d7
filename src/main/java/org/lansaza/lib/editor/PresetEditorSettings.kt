package org.lansaza.lib.editor

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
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

        /**
         * The export screen's last mode (an ExportMode name) and the user's remembered answer to
         * "overwrite the existing file?", absent until given.
         */
        val exportModeKey: Preferences.Key<String> = stringPreferencesKey("export_mode")
        val overwriteKey: Preferences.Key<Boolean> = booleanPreferencesKey("export_overwrite")

        data class Settings(
            val previewBGStyle: PreviewBGStyle = PreviewBGStyle.SYSTEM_BACKGROUND,
            val exportMode: String? = null
        )

    }

    /**
     * A stored name that no PreviewBGStyle matches reads as the default.
     */
    suspend fun observe(): Flow<Settings> = transformPreferences { prefs ->
        Settings(
            previewBGStyle = prefs[previewBgStyleKey]?.let {
                try {
                    PreviewBGStyle.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    null
                }
            } ?: Settings().previewBGStyle,
            exportMode = prefs[exportModeKey]
        )
    }

    suspend fun saveExportMode(exportMode: String) = write(exportModeKey, exportMode)

    suspend fun confirmOverwrite(): Boolean? = read(overwriteKey)

    suspend fun saveOverwrite(overwrite: Boolean) = write(overwriteKey, overwrite)

}
