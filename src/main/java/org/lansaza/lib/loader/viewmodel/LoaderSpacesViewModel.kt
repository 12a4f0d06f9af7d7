/*
 * Loads the list of spaces through SpaceLoader off the main thread and publishes it to LiveData,
 * which stays null until the first rescan completes.
 */
package org.lansaza.lib.loader.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.lansaza.lib.loader.SpaceLoader
import org.lansaza.lib.loader.data.SpaceItem

class LoaderSpacesViewModel(application: Application) : AndroidViewModel(application) {

    var spaces = MutableLiveData<List<SpaceItem>>(null)

    fun rescan() = viewModelScope.launch(Dispatchers.Default) {
        val newSpaces = SpaceLoader.loadSpaces(getApplication())
        // Overlapping rescans run independently, so the last one to finish sets the value.
        launch(Dispatchers.Main) {
            spaces.value = newSpaces
        }
    }

}
