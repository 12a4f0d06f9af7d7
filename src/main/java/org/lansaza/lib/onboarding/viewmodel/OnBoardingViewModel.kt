/*
 * Filters onboarding slides on a background thread and publishes the result through visibleSlides
 * on the main thread, where LiveData values must be set.
 */
package org.lansaza.lib.onboarding.viewmodel

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import org.lansaza.config.DebugConfig
import org.lansaza.lib.onboarding.data.OnBoardingSlideData

/**
 * OnBoardingViewModel filters the onboarding slides to show based on current settings
 */
internal class OnBoardingViewModel : ViewModel() {

    /**
     * Null until the first filtering finishes.
     */
    val visibleSlides = MutableLiveData<List<OnBoardingSlideData>?>(null)

    fun filterSlides(
        context: Context,
        shownSlides: Set<String>,
        requestedSlideIds: Array<String>,
        slides: List<OnBoardingSlideData>
    ): Job = viewModelScope.launch(Dispatchers.Default) {
        // With the always-intro debug flag set, every slide is treated as not yet shown, so the
        // default predicate keeps it.
        val forceOnboarding = DebugConfig.getInstance(context).isAlwaysIntro
        // Requested slides are always kept, otherwise each slide decides whether it is visible
        val result = slides.filter {
            (requestedSlideIds.isEmpty() && it.visible(
                context,
                shownSlides.contains(it.slideId) && !forceOnboarding
            )) || requestedSlideIds.contains(it.slideId)
        }
        launch(Dispatchers.Main) {
            // Skips the assignment for an equal list, so observers are not notified again.
            if (visibleSlides.value != result) {
                visibleSlides.value = result
            }
        }
    }
}
