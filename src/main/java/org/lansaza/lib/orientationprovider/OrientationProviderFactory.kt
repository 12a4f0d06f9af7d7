/*
 * Creates OrientationProvider instances from the application context, so a provider left
 * registered with the sensor service holds no Activity.
 */
package org.lansaza.lib.orientationprovider

import android.content.Context

class OrientationProviderFactory private constructor() {
    companion object {
        fun create(context: Context, listener: OrientationListener): OrientationProvider =
            OrientationProvider(context.applicationContext, listener)
    }
}
