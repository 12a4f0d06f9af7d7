/*
 * Reads and writes single typed keys in a Preferences DataStore.
 */
package org.lansaza.lib.extensions

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import org.lansaza.lib.KLog

fun <T> DataStore<Preferences>.getValueFlow(key: Preferences.Key<T>, defaultValue: T?) =
    data.catch {
        if (it is IOException) {
            KLog.warn("DataStore", "Unable to read from preferences", it)
            emit(emptyPreferences())
        } else
            throw it
    }.map { it[key] ?: defaultValue }

suspend fun <T> DataStore<Preferences>.setValue(key: Preferences.Key<T>, value: T) {
    // Suspends until the edit is written.
    edit {
        it[key] = value
    }
}
