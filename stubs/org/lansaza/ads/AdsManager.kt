package org.lansaza.ads

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView

/**
 * Stand-in for the ad network's banner manager, which is not rebuilt here: the banner is a plain
 * grey bar reading "Ad" in the container; no network is reached.
 */
object AdsManager {

    fun onActivityResume(activity: Activity) {
    }

    fun onActivityPause(activity: Activity) {
    }

    fun showBanner(container: FrameLayout) {
        if (container.childCount == 0) {
            container.addView(TextView(container.context).apply {
                text = "Ad"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(Color.DKGRAY)
            }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
    }

    fun hideBanner(container: FrameLayout) {
        container.removeAllViews()
    }
}
