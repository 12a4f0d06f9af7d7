/*
 * Starts market-specific billing for an Application, logging any Exception from setup instead of
 * passing it to the caller.
 */
package org.lansaza.lib

import android.app.Application
import androidx.annotation.Keep
import org.lansaza.billing.market.MarketBilling
import org.lansaza.lib.extensions.logTag

@Keep
public object KAppBilling {
    public fun initialize(app: Application) {
        try {
            MarketBilling.initialize(app)
        } catch (e: Exception) {
            // Throwables that are not Exceptions, such as Errors, are not caught and still
            // propagate.
            KLog.error(logTag(), "Unable to init market specific billing", e)
        }
    }
}
