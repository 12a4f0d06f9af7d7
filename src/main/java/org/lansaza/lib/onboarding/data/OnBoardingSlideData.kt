/*
 * Holds one onboarding slide's layout and text resources, app bar and pager dot flags, button
 * label, visibility predicate and optional primary button handler.
 */
package org.lansaza.lib.onboarding.data

import android.content.Context

import androidx.annotation.LayoutRes
import androidx.annotation.StringRes

import org.lansaza.app.resources.R

/**
 * The default visible predicate hides the slide when its second argument reports settings already
 * done.
 */
data class OnBoardingSlideData(
    val slideId: String? = null,
    @param:LayoutRes val fragmentLayoutRes: Int,
    @param:StringRes val titleRes: Int,
    @param:StringRes val textRes: Int = 0,
    val textString: String? = null,
    val showAppBar: Boolean = true,
    val showPagerDots: Boolean = true,
    @param:StringRes val primaryButtonTextRes: Int = R.string.support_onboarding_next,
    val visible: (Context, Boolean) -> Boolean = { _, settingsAlreadyDone ->
        !settingsAlreadyDone
    },
    val onPrimaryButtonClick: (() -> Boolean)? = null
)
