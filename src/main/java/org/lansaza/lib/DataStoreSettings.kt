/*
 * Wraps a Preferences DataStore kept in a file named by dataStoreName, giving one-shot suspend
 * reads and writes per key, plus a flow that maps every emitted Preferences through a subclass
 * transform.
 */
package org.lansaza.lib

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.preferencesDataStoreFile
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.lansaza.lib.extensions.getValueFlow
import org.lansaza.lib.extensions.setValue

abstract class DataStoreSettings(context: Context, dataStoreName: String) {

    private val dataStore = PreferenceDataStoreFactory.create {
        context.preferencesDataStoreFile(dataStoreName)
    }

    /**
     * Passes null as the default and takes only the first emitted value, so it returns the current
     * value once instead of observing changes.
     */
    suspend fun <T : Any> read(key: Preferences.Key<T>): T? =
        dataStore.getValueFlow(key, null).first()

    suspend fun <T : Any> write(key: Preferences.Key<T>, value: T) {
        dataStore.setValue(key, value)
    }

    protected suspend fun <T> transformPreferences(transform: suspend (Preferences) -> T): Flow<T> =
        dataStore.data.catch { exception ->
            // dataStore.data throws an IOException when an error is encountered when reading data
            if (exception is IOException) {
                KLog.w("DataStore", "Unable to read from preferences", exception)
                // Emitting empty preferences lets the transform still run on a store with no keys
                // instead of the flow ending in an error.
                emit(emptyPreferences())
            } else {
                throw exception
            }
        }.map(transform)
}
