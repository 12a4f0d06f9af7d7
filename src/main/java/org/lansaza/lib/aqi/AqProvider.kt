package org.lansaza.lib.aqi

import android.content.Context

/**
 * A source of air quality data; runs on a worker thread.
 */
interface AqProvider {

    /**
     * @return the data, not valid (see [AqData.isValid]) when the service failed
     */
    fun fetch(context: Context, request: AqUpdateRequest): AqData
}
