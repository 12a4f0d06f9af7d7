/*
 * Resolves a time zone from a location option's coordinates off the main thread, while optionData
 * exposes the option being processed. computeTZ sets optionData on Main, runs the lookup on
 * Default, then clears optionData and delivers the result on Main.
 */
package org.lansaza.lib.appsettings.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.lansaza.lib.appsettings.utils.TimeZoneFinder
import org.lansaza.lib.options.LocationOption

class LocationPickerSettingsViewModel : ViewModel() {

    val optionData = MutableLiveData<LocationOption?>(null)

    // Methods to support location computation

    fun computeTZ(
        context: Context,
        option: LocationOption,
        onResult: (Result<TimeZone>) -> Unit
    ): Job {
        return viewModelScope.launch(Dispatchers.Default) {
            viewModelScope.launch(Dispatchers.Main) {
                optionData.value = option
            }
            // Any exception from the lookup becomes a failure Result, so lookup errors reach
            // onResult instead of escaping the coroutine.
            val result: Result<TimeZone> = try {
                Result.success(TimeZoneFinder.findTimeZone(context, option.latitude, option.longitude))
            } catch (e: Exception) {
                Result.failure(e)
            }
            viewModelScope.launch(Dispatchers.Main) {
                optionData.value = null
                onResult.invoke(result)
            }
        }
    }

}
