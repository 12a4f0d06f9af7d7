/*
 * Keeps the loader list's display options in a preferences DataStore named "loader_settings" and
 * exposes them as a flow of Settings. The constructor is private, so instances come only from the
 * companion, which is given the constructor reference. Enum choices are stored as their constant
 * names.
 */
package org.lansaza.lib.loader

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import org.lansaza.lib.DataStoreSettings
import org.lansaza.lib.loader.options.LoaderListViewStyle
import org.lansaza.lib.options.PreviewBGStyle
import org.lansaza.lib.utils.LazyWithArg

class LoaderListSettings private constructor(context: Context) : DataStoreSettings(
    context, "loader_settings"
) {

    companion object : LazyWithArg<LoaderListSettings, Context>(::LoaderListSettings) {
        /**
         * Both keys hold enum constant names; values must be written with name for valueOf to read
         * them back.
         */
        val previewBGStyleKey = stringPreferencesKey("preview_bg_style")
        val listViewStyleKey = stringPreferencesKey("list_view_style")

        data class Settings(
            val previewBGStyle: PreviewBGStyle = PreviewBGStyle.SYSTEM_BACKGROUND,
            val listViewStyle: LoaderListViewStyle = LoaderListViewStyle.NORMAL,
        )
    }

    /**
     * Each stored string goes through valueOf; a missing key or an unknown name such as "FOO"
     * throws nothing outward but becomes null, then the Settings default (SYSTEM_BACKGROUND,
     * NORMAL).
     */
    suspend fun getSettingsFlow(): Flow<Settings> = transformPreferences { prefs ->
        Settings(
            previewBGStyle = prefs[previewBGStyleKey]?.let {
                try {
                    PreviewBGStyle.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    null
                }
            } ?: Settings().previewBGStyle,
            listViewStyle = prefs[listViewStyleKey]?.let {
                try {
                    LoaderListViewStyle.valueOf(it)
                } catch (e: IllegalArgumentException) {
                    null
                }
            } ?: Settings().listViewStyle
        )
    }
}
