/*
 * Drives a step-by-step refresh of up to four saved locations and publishes each step to the UI
 * through a LiveData. update starts one coroutine on the IO dispatcher. It may refresh the
 * location broker first, then, for each index the broker has a location for, posts an active
 * status, waits a second, adds the address result and then the weather result. Each step is handed
 * to the main thread by postStatus, and the run stops at the first failure. Calling update again
 * cancels a run that is still active before starting a new one.
 */
package org.lansaza.lib.appsettings.viewmodel

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.lansaza.app.R
import org.lansaza.config.ConfigProvider
import org.lansaza.config.WeatherConfig
import org.lansaza.lib.brokers.BrokerManager
import org.lansaza.lib.brokers.BrokerType
import org.lansaza.lib.brokers.LocationBroker
import org.lansaza.lib.extensions.nullIfEmpty
import org.lansaza.lib.options.LocationOption

/**
 * Viewmodel for the weather settings
 */
class WeatherSettingsViewModel : ViewModel() {

    companion object {

        data class UpdateStatus(
            val index: Int,
            val locationOption: LocationOption,
            val active: Boolean,
            val addressUpdateResult: UpdateResult? = null,
            val weatherUpdateResult: UpdateResult? = null
        ) {

            /**
             * Prefers a failed address message, then a failed weather message; successful results
             * and empty messages are skipped, and the generic error string is the last fallback.
             * For example, a good address plus a weather failure "timeout" gives "timeout".
             */
            fun getAddressOrWeatherText(context: Context): String = addressUpdateResult
                ?.takeUnless { it.success }?.message?.nullIfEmpty()
                ?: weatherUpdateResult?.takeUnless { it.success }?.message?.nullIfEmpty()
                ?: context.getString(R.string.error)

            fun hasFailure() = addressUpdateResult?.success == false
                    || weatherUpdateResult?.success == false

            /**
             * True while a step is still pending and nothing has failed, so a failed address
             * counts as finished even though weather never ran.
             */
            fun isIncomplete() = !hasFailure() && (addressUpdateResult == null || weatherUpdateResult == null)

            fun isEarlyIndex() = index <= 3

            /**
             * Unlike getAddressOrWeatherText, this ignores success, so a successful "locality
             * (country)" address wins over the weather text. It falls back to the option's own
             * title, then the automatic-location label.
             */
            fun getLocationTitle(context: Context) =
                addressUpdateResult?.message?.nullIfEmpty()
                    ?: weatherUpdateResult?.message?.nullIfEmpty()
                    ?: locationOption.getTitle() ?: context.getString(R.string.settings_location_automatic)
        }

        data class UpdateResult(
            val success: Boolean,
            val message: String? = null
        )
    }

    /**
     * Holds the running refresh so that a later update call can cancel it.
     */
    private var job: Job? = null
    val status: MutableLiveData<UpdateStatus?> = MutableLiveData(null)

    private fun getLocationBroker(context: Context) =
        BrokerManager.getInstance(context).getBroker(BrokerType.LOCATION) as LocationBroker

    private fun buildLocationResult(context: Context, index: Int): UpdateResult {
        // A non-empty error for this index short-circuits into a failed result; an empty string
        // counts as no error.
        getLocationBroker(context).getLocationError(index)?.nullIfEmpty()?.let {
            return UpdateResult(
                success = false,
                message = it
            )
        }
        val result = getLocationBroker(context).getResult(index).address
        return UpdateResult(
            success = true,
            message = "${result.locality} (${result.country})"
        )
    }

    private fun buildWeatherResult(context: Context, index: Int): UpdateResult {
        getLocationBroker(context).getWeatherError(index)?.nullIfEmpty()?.let {
            return UpdateResult(
                success = false,
                message = it
            )
        }
        val weather = getLocationBroker(context).getResult(index).weather
        val unit = ConfigProvider.get(context).unitCode
        // With condition "Sunny" and temperature 21, this gives "Sunny, 21", then the unit code
        // and a degree sign. Missing current data shows as "null", because string templates print
        // null that way.
        val result = "${weather.current?.condition}, ${weather.current?.temperature}$unit\u00b0"
        return UpdateResult(
            success = true,
            message = result
        )
    }

    fun update(context: Context) {
        if (job?.isActive == true) {
            job?.cancel()
        }
        job = viewModelScope.launch(Dispatchers.IO) {
            val options = WeatherConfig.get(context)
            // Only sources that need a plugin trigger a broker refresh; otherwise the broker's
            // current results are read as they are.
            if (options.weatherSource.requiresPlugin()) {
                getLocationBroker(context).refresh()
            }
            (0 until 4)
                .filter { getLocationBroker(context).hasLocation(it) }
                .forEach {
                    val location = options.getLocation(it)
                    var currentStatus = UpdateStatus(it, location, true)
                    postStatus(currentStatus)
                    // The one-second pause comes before each location's address result, and it is
                    // a point where cancellation takes effect.
                    delay(1000)

                    currentStatus = currentStatus.copy(addressUpdateResult = buildLocationResult(context, it))
                    postStatus(currentStatus)
                    if (currentStatus.hasFailure()) {
                        // return@launch ends the whole coroutine, so no later location is
                        // processed after a failure.
                        return@launch
                    }

                    currentStatus = currentStatus.copy(weatherUpdateResult = buildWeatherResult(context, it))
                    postStatus(currentStatus)
                    if (currentStatus.hasFailure()) {
                        return@launch
                    }
                }
        }
    }

    private fun postStatus(newStatus: UpdateStatus) {
        // LiveData.value must be set on the main thread, so each step gets its own main-dispatcher
        // launch. These launches are not children of job, so cancelling job leaves posts already
        // queued in place.
        viewModelScope.launch(Dispatchers.Main) {
            status.value = newStatus
        }
    }
}
