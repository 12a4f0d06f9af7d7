/*
 * Bundles the rate that OrientationProvider passes to registerListener with the change threshold
 * it filters on; the default uses the game rate and a 0.5 degree threshold.
 */
package org.lansaza.lib.orientationprovider

import android.hardware.SensorManager

/**
 * How often the sensors report, and the smallest change in degrees that is passed on.
 */
class OrientationConfig(val sensorDelay: Int, val minChange: Float) {
    companion object {
        @JvmStatic
        fun getDefault(): OrientationConfig = OrientationConfig(SensorManager.SENSOR_DELAY_GAME, 0.5f)
    }
}
