/*
 * Binds to CoreService as soon as it is built and keeps the returned interface, binding again when
 * shown if the interface is missing or binding failed. Each of the four speed getters reads one
 * TrafficStats counter and divides the bytes moved since a stored snapshot by the seconds elapsed.
 * It refreshes that snapshot only when the snapshot is more than five seconds old. getTrafficSum2
 * asks the bound service for a sum over a time range and returns an empty TrafficInfo when it
 * cannot.
 */
package org.lansaza.lib.brokers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.TrafficStats
import android.os.IBinder
import android.os.RemoteException
import org.joda.time.DateTime
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.services.CoreService
import org.lansaza.lib.services.CoreServiceApi
import org.lansaza.lib.traffic.TrafficInfo

class TrafficBroker(kServiceManager: BrokerManager?) : Broker(kServiceManager) {

    /**
     * Counter value at the last snapshot, where 0 means no snapshot exists yet; the matching date
     * field holds the snapshot time in milliseconds.
     */
    private var lastCurrentMobileRxBytes: Long = 0L
    private var lastCurrentMobileTxBytes: Long = 0L
    private var lastCurrentTotalRxBytes: Long = 0L
    private var lastCurrentTotalTxBytes: Long = 0L
    private var lastCurrentMobileRxDate: Long = 0L
    private var lastCurrentMobileTxDate: Long = 0L
    private var lastCurrentTotalRxDate: Long = 0L
    private var lastCurrentTotalTxDate: Long = 0L
    /**
     * Holds the result of the last bindService call, not whether the connection is live;
     * coreService tracks that.
     */
    private var serviceBound = false
    var coreService: CoreServiceApi? = null

    private val serviceConnection = object: ServiceConnection {

        override fun onServiceConnected(name: ComponentName?, boundService: IBinder?) {
            // Turns the binder into the CoreServiceApi that getTrafficSum2 calls; it is set back
            // to null on disconnect.
            coreService = CoreServiceApi.Stub.asInterface(boundService)
            logTag()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            coreService = null
            logTag()
        }

    }

    init {
        bindCoreService()
    }

    private fun bindCoreService(){
        // Drops any earlier binding first, so repeated calls from onVisibilityChanged do not stack
        // connections.
        unbindCoreService()
        serviceBound = context.bindService(
            Intent(context, CoreService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    private fun unbindCoreService(){
        if(serviceBound) {
            try {
                // Errors from unbinding, such as a connection that is no longer registered, are
                // ignored.
                context.unbindService(serviceConnection)
            } catch (e: Exception) {
            }
        }
    }

    override fun onDestroy() {
        unbindCoreService()
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        if (isVisible && (coreService == null || !serviceBound)) {
            bindCoreService()
        }
    }

    fun getMobileRxSpeed(): Int {
        val currentRxBytes = TrafficStats.getMobileRxBytes()
        val currentDate = System.currentTimeMillis()
        // Example: a snapshot of 1,000,000 bytes and a reading of 1,500,000 bytes 2000 ms later
        // give 500,000 / 2.0 = 250,000 bytes per second. With no snapshot, the result is 0.
        val speed = if (lastCurrentMobileRxBytes == 0L) 0L else ((currentRxBytes - lastCurrentMobileRxBytes) / ((currentDate - lastCurrentMobileRxDate) / 1000F)).toLong()
        // On the first call the date is 0, so a snapshot is always taken. After that it moves only
        // once more than five seconds have passed, so the speed is averaged over up to that
        // window.
        if (currentDate - lastCurrentMobileRxDate > 5000) {
            lastCurrentMobileRxBytes = currentRxBytes
            lastCurrentMobileRxDate = currentDate
        }
        return speed.toInt()
    }

    fun getMobileTxSpeed(): Int {
        val currentTxBytes = TrafficStats.getMobileTxBytes()
        val currentDate = System.currentTimeMillis()
        val speed = if (lastCurrentMobileTxBytes == 0L) 0L else ((currentTxBytes - lastCurrentMobileTxBytes) / ((currentDate - lastCurrentMobileTxDate) / 1000F)).toLong()
        if (currentDate - lastCurrentMobileTxDate > 5000) {
            lastCurrentMobileTxBytes = currentTxBytes
            lastCurrentMobileTxDate = currentDate
        }
        return speed.toInt()
    }

    fun getTotalRxSpeed(): Int {
        val currentRxBytes = TrafficStats.getTotalRxBytes()
        val currentDate = System.currentTimeMillis()
        val speed = if (lastCurrentTotalRxBytes == 0L) 0L else ((currentRxBytes - lastCurrentTotalRxBytes) / ((currentDate - lastCurrentTotalRxDate) / 1000F)).toLong()
        if (currentDate - lastCurrentTotalRxDate > 5000) {
            lastCurrentTotalRxBytes = currentRxBytes
            lastCurrentTotalRxDate = currentDate
        }
        return speed.toInt()
    }

    fun getTotalTxSpeed(): Int {
        val currentTxBytes = TrafficStats.getTotalTxBytes()
        val currentDate = System.currentTimeMillis()
        val speed = if (lastCurrentTotalTxBytes == 0L) 0L else ((currentTxBytes - lastCurrentTotalTxBytes) / ((currentDate - lastCurrentTotalTxDate) / 1000F)).toLong()
        if (currentDate - lastCurrentTotalTxDate > 5000) {
            lastCurrentTotalTxBytes = currentTxBytes
            lastCurrentTotalTxDate = currentDate
        }
        return speed.toInt()
    }

    fun getTrafficSum2(start: DateTime, end: DateTime): TrafficInfo {
        if (serviceBound && coreService != null) {
            try {
                // A RemoteException from this call is logged, and the method then falls through to
                // the empty result.
                return coreService!!.getTrafficSum(start.millis, end.millis)
            } catch (e: RemoteException) {
                KLog.w(logTag(), "Unable to get info from service: ${e.message}")
            }
        }
        return TrafficInfo()
    }
}
