/*
 * True only when the foreground package equals the default dialer; an unknown foreground app gives
 * false, and a null dialer never matches.
 */
package org.lansaza.lib.utils

import android.content.Context
import android.telecom.TelecomManager

/**
 * Packages in front of which the lock screen must not come up: the phone app during a call.
 */
object WhitelistUtils {

    @JvmStatic
    fun isWhitelistedPackageRunning(context: Context): Boolean {
        val foreground = AppUtils.getForegroundPackage(context) ?: return false
        val dialer = (context.getSystemService(Context.TELECOM_SERVICE) as? TelecomManager)?.defaultDialerPackage
        return foreground == dialer
    }
}
