/*
 * Shows or hides a free-version ad banner in subclasses, driven by the lifecycle: onResume reads
 * the license into adsEnabled, whose setter calls updateBanner to resume or pause AdsManager and
 * animate the R.id.ads container; onPause clears it.
 */
package org.lansaza.app

import android.view.View
import android.widget.FrameLayout
import org.lansaza.ads.AdsManager
import org.lansaza.billing.R
import org.lansaza.config.LicenseConfig
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.animateVisibility
import org.lansaza.lib.extensions.logTag

/**
 * Activity which adds free version only ads.
 */
abstract class AdsActivity : MarketActivity() {

    /**
     * Every assignment, even of an unchanged value, reruns updateBanner through this setter.
     */
    protected var adsEnabled: Boolean = false
        set(enabled) {
            field = enabled
            updateBanner(enabled)
        }

    /**
     * Reads false when the layout has no R.id.ads container; setting it only animates that view
     * and never calls AdsManager.
     */
    protected var isBannerVisible: Boolean
        get() {
            val view = findViewById<FrameLayout>(R.id.ads)
            return view != null && view.visibility == View.VISIBLE
        }
        set(visible) {
            val adLayout = findViewById<FrameLayout>(R.id.ads)
            if (adLayout != null) {
                adLayout.animateVisibility(visible)
            }
        }

    /**
     * Called to determine if this activity can show ads.
     * @return true if ads can be shown
     */
    protected open fun canShowAds(): Boolean {
        return true
    }

    private fun updateBanner(enabled: Boolean) {
        // When canShowAds returns false, nothing happens, not even the missing-container warning.
        if (canShowAds()) {
            val adLayout = findViewById<FrameLayout>(R.id.ads)
            if (adLayout != null) {
                if (enabled) {
                    AdsManager.onActivityResume(this)
                    adLayout.animateVisibility(true)
                    AdsManager.showBanner(adLayout)
                } else {
                    AdsManager.onActivityPause(this)
                    AdsManager.hideBanner(adLayout)
                    adLayout.animateVisibility(false)
                }
            } else {
                KLog.warn(logTag(this), "Unable to start ads, banner container not available")
            }
        }
    }

    override fun onResume() {
        super.onResume()

        val licenseConfig = LicenseConfig.getInstance(this)

        adsEnabled = licenseConfig.isFreeVersion
    }

    override fun onPause() {
        // Cleared before super.onPause so the ad pause runs ahead of the superclass pause.
        adsEnabled = false

        super.onPause()
    }
}
