/*
 * Checks off the main thread whether the weather plugin service reports a valid subscription,
 * while sourceData exposes the source being checked. validateProvider sets sourceData on Main,
 * queries the client on Default, reports the outcome, then clears sourceData on Main.
 */
package org.lansaza.lib.appsettings.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.lansaza.lib.options.WeatherSource
import org.lansaza.lib.weather.WeatherPluginServiceClient

class WeatherProviderSettingsViewModel : ViewModel() {

    val sourceData = MutableLiveData<WeatherSource?>(null)

    fun validateProvider(
        context: Context,
        source: WeatherSource,
        onResult: (Result<Boolean>) -> Unit
    ): Job {
        return viewModelScope.launch(Dispatchers.Default) {
            viewModelScope.launch(Dispatchers.Main) {
                sourceData.value = source
            }
            val result: Result<Boolean> = try {
                // A false answer becomes a SecurityException failure, so callers handle a rejected
                // subscription and a thrown error the same way.
                if (WeatherPluginServiceClient.getOrCreate(context).hasValidSubscription()) {
                    Result.success(true)
                } else {
                    Result.failure(SecurityException("License invalid or expired"))
                }
            } catch (e: Exception) {
                Result.failure(e)
            }
            // onResult runs here on a Default thread, before sourceData is cleared.
            onResult.invoke(result)
            viewModelScope.launch(Dispatchers.Main) {
                sourceData.value = null
            }
        }
    }

}
