/*
 * Each read builds a new intent for the battery-optimization settings list, flagged NEW_TASK so a
 * non-activity context can start it.
 */
package org.lansaza.lib.utils

import android.content.Intent
import android.provider.Settings

/**
 * Intents of the system settings screens the app sends the user to.
 */
object Intents {

    @JvmStatic
    val batteryOptimizationSettings: Intent
        get() = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
}
