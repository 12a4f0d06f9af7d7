/*
 * Base class that wraps a preferences DataStore, giving one-shot reads and writes plus a mapped
 * observation flow for subclasses.
 */
package org.lansaza.lib

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.lansaza.lib.extensions.getValueFlow
import org.lansaza.lib.extensions.setValue

abstract class PreferenceStore(private val dataStore: DataStore<Preferences>) {

    /**
     * Suspends until the store emits once, then returns that key's value, with null passed as the
     * fallback.
     */
    suspend fun <T> read(key: Preferences.Key<T>): T? = dataStore.getValueFlow(key, null).first()

    suspend fun <T> write(key: Preferences.Key<T>, value: T) {
        dataStore.setValue(key, value)
    }

    /**
     * Only an IOException is absorbed. The flow then emits empty preferences once, so transform
     * still runs on defaults, and completes. Any other error reaches the collector.
     */
    protected suspend fun <T> observe(transform: suspend (Preferences) -> T): Flow<T> {
        return dataStore.data
            .catch { ex ->
                // Fall back to empty preferences when the store cannot be read
                if (ex is IOException) {
                    KLog.warn("DataStore", "Unable to read from preferences", ex)
                    emit(emptyPreferences())
                } else {
                    throw ex
                }
            }
            .map { transform(it) }
    }

}
