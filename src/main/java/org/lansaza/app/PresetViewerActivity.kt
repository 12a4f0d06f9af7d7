/*
 * Keeps a preset preview refreshing while the activity is resumed. On resume it subscribes to the
 * PresetCacheManager stream through debounce(50), forwards each UpdateFlags to updateFlags, and
 * publishes REFRESH to start. Each delivered item posts another REFRESH 20 ms later, forming a
 * loop until onPause disposes the subscription.
 */
package org.lansaza.app

import android.os.Handler
import io.reactivex.disposables.Disposable
import org.lansaza.lib.PresetCacheManager
import org.lansaza.lib.UpdateFlags

abstract class PresetViewerActivity : PresetManagerActivity() {

    private var subscription: Disposable? = null
    /**
     * Built without a Looper, so it posts to the looper of the thread that constructs the
     * activity.
     */
    private val handler = Handler()

    override fun onLicenseUpdated() {}

    override fun onFlagsChanged(flags: UpdateFlags) {
        super.onFlagsChanged(flags)
    }

    override fun onPause() {
        super.onPause()
        subscription?.let {
            if (!it.isDisposed) {
                it.dispose()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        subscribeEvents()
    }

    private fun subscribeEvents() {
        // Prevents a second subscription when the activity resumes while still subscribed, and
        // replaces one that onPause has disposed.
        if (subscription == null || subscription?.isDisposed == true) {
            subscription = PresetCacheManager.getInstance()
                .debounce(50)
                .subscribe {
                    updateFlags(it)
                    // Schedule the next refresh so the preview keeps updating
                    handler.postDelayed({ postRefresh() }, 20L)
                }
        }
        // Published after subscribing so this subscriber receives the first refresh. It is sent on
        // every resume, even when a subscription already exists.
        PresetCacheManager.getInstance().publish(UpdateFlags.REFRESH)
    }

    private fun postRefresh() {
        PresetCacheManager.getInstance().publish(UpdateFlags.REFRESH)
    }
}
