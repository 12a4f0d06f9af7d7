/*
 * Looks up BillingManager2 for the application at startup, logging a warning instead of failing if
 * that throws.
 */
package org.lansaza.lib

import android.app.Application
import org.lansaza.billing.BillingManager2
import org.lansaza.lib.extensions.logTag

object BillingInitializer {
    fun init(app: Application) {
        try {
            BillingManager2[app]
        } catch (e: Exception) {
            KLog.warn(this@BillingInitializer.logTag(), "Unable to init market specific billing", e)
        }
    }
}
