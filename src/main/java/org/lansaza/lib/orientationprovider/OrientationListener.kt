/*
 * Receives each set of readings that OrientationProvider passes on once its change filter lets it
 * through.
 */
package org.lansaza.lib.orientationprovider

/**
 * Told each time the device orientation readings change.
 */
interface OrientationListener {
    fun onOrientationChanged(e: OrientationEvent)
}
