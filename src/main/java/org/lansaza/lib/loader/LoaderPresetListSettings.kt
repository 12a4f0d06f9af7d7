/*
 * Keeps the loader list's settings in a preferences store named "loader_preset_list" and turns
 * them into a Settings snapshot. Favourites and recents are stored as string sets and parsed to
 * Uri on read, and a missing discover flag reads as true. Instances come only through the
 * companion, since the constructor is private.
 */
package org.lansaza.lib.loader

import android.content.Context
import android.net.Uri
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey
import kotlinx.coroutines.flow.Flow
import org.lansaza.lib.DataStoreSettings
import org.lansaza.lib.utils.LazyWithArg

/**
 * What the loader's list keeps: favourite and recent presets (by uri), the discover section's
 * toggle and the saved filters.
 */
class LoaderPresetListSettings private constructor(context: Context) : DataStoreSettings(
    context, "loader_preset_list"
) {

    /**
     * The favourites and recents keys are created once. showDiscoverKey and filterNameKey build a
     * new key on each call, which matches by name.
     */
    companion object : LazyWithArg<LoaderPresetListSettings, Context>(::LoaderPresetListSettings) {
        val favesKey = stringSetPreferencesKey("favorites")
        val recentKey = stringSetPreferencesKey("recents")

        fun favoritesKey() = favesKey
        fun recentsKey() = recentKey
        fun showDiscoverKey() = booleanPreferencesKey("show_discover")
        fun filterNameKey() = stringPreferencesKey("filter_name")

        data class Settings(
            val showDiscoverSection: Boolean = true,
            val recents: HashSet<Uri> = HashSet(),
            val favorites: HashSet<Uri> = HashSet(),
        )
    }

    /**
     * Each emission maps the current preferences to a new Settings. Every stored string goes
     * through Uri.parse, and a missing set gives an empty one.
     */
    suspend fun settingsFlow(): Flow<Settings> = transformPreferences { prefs ->
        Settings(
            showDiscoverSection = prefs[showDiscoverKey()] ?: true,
            recents = prefs[recentKey]?.mapTo(HashSet()) { Uri.parse(it) } ?: HashSet(),
            favorites = prefs[favesKey]?.mapTo(HashSet()) { Uri.parse(it) } ?: HashSet(),
        )
    }

    /**
     * getValue and the get operator both delegate to read, so settings[key] and getValue(key) are
     * interchangeable.
     */
    suspend fun <T : Any> getValue(key: Preferences.Key<T>): T? = read(key)

    suspend operator fun <T : Any> get(key: Preferences.Key<T>): T? = read(key)

    suspend fun <T : Any> setValue(key: Preferences.Key<T>, value: T) = write(key, value)
}
