/*
 * Lazily creates and caches one process-wide Context for showing windows, based on the application
 * context's current configuration. The first successful call also hands that configuration context
 * to ConfigProvider. On Android R and later, the result is an overlay-type window context on the
 * default display. Older versions get the configuration context itself. The method is
 * synchronized, so only one context is ever built.
 */
package org.lansaza.lib

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.view.Display.DEFAULT_DISPLAY
import android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
import org.lansaza.config.ConfigProvider
import org.lansaza.lib.extensions.logTag

object KustomWindowContext {
    private var windowContext: Context? = null

    @Synchronized
    @JvmStatic
    fun getWindowContext(context: Context): Context? {
        if (windowContext == null) {
            // If applicationContext is null, the cache stays null and the next call tries again.
            windowContext = context.applicationContext?.run {
                KLog.info(
                    KustomWindowContext.logTag(),
                    "Creating Kustom Window Context"
                )
                // Falls back to the application context when no configuration context comes back.
                val configContext = createConfigurationContext(resources.configuration) ?: this
                ConfigProvider.getInstance(this)
                    .setConfigurationContext(configContext)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val winDisplayContext = configContext.createDisplayContext(
                        getSystemService(DisplayManager::class.java).getDisplay(
                            DEFAULT_DISPLAY
                        )
                    )
                    winDisplayContext.createWindowContext(
                        TYPE_APPLICATION_OVERLAY,
                        null
                    )
                } else {
                    configContext
                }
            }
        }
        return windowContext
    }
}
