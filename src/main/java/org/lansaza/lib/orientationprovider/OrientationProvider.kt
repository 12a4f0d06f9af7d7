/*
 * Turns rotation vector samples into degree readings relative to where start was called, and
 * passes on each reading that moved enough. start stores the config, forgets both the rest
 * position and the last reading sent, and then registers with the sensor service; stop
 * unregisters. The first sample after start becomes the origin, and every later sample is compared
 * with the last reading sent.
 */
package org.lansaza.lib.orientationprovider

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs

/**
 * Reads the rotation vector sensor. The tilts and the turn are measured from the position the
 * device had at start, so that a preset rests still as it is held; the compass heading is
 * absolute (0 to 360). A device without the sensor reports nothing.
 */
class OrientationProvider(context: Context, private val listener: OrientationListener) : SensorEventListener {
    /**
     * Null when the service is missing; start and stop then do nothing.
     */
    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager?
    private val rotation = FloatArray(9)
    private val angles = FloatArray(3)
    /**
     * Pitch, roll and azimuth of the first sample after start; later tilts and turns are measured
     * from it.
     */
    private var origin: FloatArray? = null
    private var last: FloatArray? = null
    private var config = OrientationConfig.getDefault()

    fun start(config: OrientationConfig) {
        this.config = config
        origin = null
        last = null
        // Returns here when there is no sensor of this type or no sensor manager, so the listener
        // is never called.
        val sensor = sensorManager?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        sensorManager.registerListener(this, sensor, config.sensorDelay)
    }

    fun stop() {
        sensorManager?.unregisterListener(this)
    }

    override fun onSensorChanged(event: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rotation, event.values)
        SensorManager.getOrientation(rotation, angles)
        val azimuth = Math.toDegrees(angles[0].toDouble()).toFloat()
        val pitch = Math.toDegrees(angles[1].toDouble()).toFloat()
        val roll = Math.toDegrees(angles[2].toDouble()).toFloat()
        val start = origin ?: floatArrayOf(pitch, roll, azimuth).also { origin = it }
        // Heading example: azimuth -90 gives (-90 + 360) % 360 = 270. Roll runs from -180 to 180
        // and its difference isn't wrapped, so it can reach -360..360; only the turn goes through
        // turn, where 350 gives 890 % 360 - 180 = -10.
        val readings = floatArrayOf(pitch - start[0], roll - start[1], turn(azimuth - start[2]), (azimuth + 360f) % 360f)
        val previous = last
        // The filter compares with the last reading sent, not the last received. With minChange
        // 0.5 and a drift of 0.2 per sample, the third sample is sent. A change in any one reading
        // is enough.
        if (previous != null && readings.indices.all { abs(readings[it] - previous[it]) < config.minChange }) {
            return
        }
        last = readings
        listener.onOrientationChanged(OrientationEvent(readings[0], readings[1], readings[2], readings[3]))
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
    }

    /** An angle difference brought into -180..180. */
    private fun turn(degrees: Float): Float = ((degrees + 540f) % 360f) - 180f
}
