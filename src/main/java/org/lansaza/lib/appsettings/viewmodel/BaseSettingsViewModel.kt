/*
 * Runs settings work on the IO dispatcher and delivers the outcome on the main thread. asyncTask
 * wraps any suspending call in a Result for a caller callback. updateEntries fetches entries,
 * keeps only the visible ones and stores them in entries, and on failure it only logs, so the old
 * list stays.
 */
package org.lansaza.lib.appsettings.viewmodel

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.lansaza.lib.KLog
import org.lansaza.lib.appsettings.data.AppSettingsEntry
import org.lansaza.lib.extensions.logTag

class BaseSettingsViewModel : ViewModel() {

    val entries = MutableLiveData<List<AppSettingsEntry>>(listOf())

    fun <T> asyncTask(
        longCall: suspend () -> T,
        resultCall: (Result<T>) -> Unit
    ) : Job = viewModelScope.launch(Dispatchers.IO) {
        val result = try {
            Result.success(longCall())
        } catch (ex: Exception) {
            Result.failure(ex)
        }
        // The callback runs in a child of the returned Job, so cancelling that Job before this
        // point also skips the callback.
        launch(Dispatchers.Main) {
            resultCall(result)
        }

    }

    fun updateEntries(entriesProvider: suspend () -> List<AppSettingsEntry>) = viewModelScope.launch(Dispatchers.IO) {
        val result = try {
            // Hidden entries are dropped here, so observers of entries never receive them.
            Result.success(entriesProvider().filter { it.visible })
        } catch (e: Exception) {
            Result.failure(e)
        }
        launch(Dispatchers.Main) {
            result.fold(
                { entries.value = it },
                { KLog.error(logTag(), "Unable to refresh entries", it) }
            )
        }
    }

}
