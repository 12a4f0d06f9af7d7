/*
 * Binds to FitnessService and exposes its fitness queries as plain calls, each forwarded to the
 * proxy only when the bind succeeded and a proxy is present. Binding happens in the constructor
 * and again whenever the broker becomes visible without a proxy or a bind. The connection callback
 * stores the proxy through setService and dispatches FITNESS_FLAGS. A RemoteException is logged
 * and replaced by a fallback: null for objects, 0 for numbers, an empty array, INVALID status, or
 * the current time. onDestroy releases the binding.
 */
package org.lansaza.lib.brokers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import org.lansaza.feature.fitness.model.FitnessClientStatus
import org.lansaza.feature.fitness.model.FitnessStatusMapper
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.services.FitnessService
import org.lansaza.lib.services.FitnessServiceInterface
import org.lansaza.lib.services.model.FitnessCalories
import org.lansaza.lib.services.model.FitnessElevation
import org.lansaza.lib.services.model.FitnessHeartRate
import org.lansaza.lib.services.model.FitnessSleep

class FitnessBroker(kServiceManager: BrokerManager?) : Broker(kServiceManager) {

    /**
     * Backing field behind service, written only through setService, which the connection
     * callbacks call on connect and disconnect.
     */
    private var boundService: FitnessServiceInterface? = null
    /**
     * True when bindService accepted the request; the proxy may still be null until
     * onServiceConnected runs.
     */
    private var serviceBound = false
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, boundService: IBinder?) {
            setService(FitnessServiceInterface.Stub.asInterface(boundService))
            // The proxy is stored before FITNESS_FLAGS is dispatched, so a reaction to the
            // dispatch can already query the service.
            dispatch(UpdateFlags.FITNESS_FLAGS)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            setService(null)
        }
    }

    init {
        bindService2()
    }

    private fun unbindService2() {
        if (serviceBound) {
            try {
                // Unbinding errors are swallowed, so a rebind or onDestroy does not throw when the
                // connection is no longer registered.
                context.unbindService(serviceConnection)
            } catch (ignored: Exception) {
            }
        }
    }

    private fun bindService2() {
        // Any previous binding is released first, so a rebind from onVisibilityChanged replaces
        // the connection on the same ServiceConnection instead of adding a second one.
        unbindService2()
        // The flag is overwritten with the new bind result, so a refused bind leaves it false and
        // every query returns its fallback.
        serviceBound = context.bindService(
            Intent(context, FitnessService::class.java),
            serviceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Returns null when unbound, when the proxy has not connected, or when the call throws
     * RemoteException. The queries below use this same guard and differ only in their fallback
     * value.
     */
    fun getSleepData(start: Long, end: Long): FitnessSleep? {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return getSleepData(start, end)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return null
    }

    /**
     * If the proxy returns null, is missing, or throws, the result is a new DateTime, the current
     * time in the default zone, rather than an error or null.
     */
    fun getDateTime(start: Long, end: Long, act: String?, seg: Int, z: DateTimeZone?): DateTime {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    getDateTimeMillis(start, end, act, seg)?.let {
                        // The service's millis are read as a UTC instant before withZone(z) is applied.
                        return DateTime(it, DateTimeZone.UTC).withZone(z)
                    }
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return DateTime()
    }

    /**
     * Falls back to 0, which a caller cannot tell apart from a real zero duration returned by the
     * service.
     */
    fun getActivityDuration(startMillis: Long, endMillis: Long, activity: String?, seg: Int): Long {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return getActivityDuration(startMillis, endMillis, activity, seg)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return 0L
    }

    /**
     * The annotation asks callers to run this off the main thread; a failed remote call is only
     * logged, so the caller gets no signal.
     */
    @androidx.annotation.WorkerThread
    fun reset() {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    reset()
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
    }

    /**
     * Passes the string through as given; when unbound the data is dropped without any log entry.
     */
    fun sendData(data: String?) {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    sendData(data)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
    }

    /**
     * Passing null makes every query return its fallback until the next connect stores a proxy
     * again.
     */
    fun setService(service: FitnessServiceInterface?) {
        boundService = service
    }

    override fun onDestroy() {
        unbindService2()
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        // Rebinds only on becoming visible, when the proxy was lost or the earlier bind was
        // refused; hiding does not unbind.
        if (isVisible && (service == null || !serviceBound)) {
            bindService2()
        }
    }

    /**
     * Returns null under the same conditions as getSleepData.
     */
    fun getStepsData(start: Long, end: Long, segment: Int): String? {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return getStepsData(start, end, segment)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return null
    }

    fun getCalories(startMillis: Long, endMillis: Long, activity: String?, seg: Int): FitnessCalories? {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return getCalories(startMillis, endMillis, activity, seg)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return null
    }

    /**
     * The status code is mapped through FitnessStatusMapper, and a code that maps to null becomes
     * INVALID. Being unbound or hitting a RemoteException also gives INVALID, so the result is
     * never null.
     */
    fun getClientStatus(): FitnessClientStatus {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return FitnessStatusMapper.map(clientStatusCode) ?: FitnessClientStatus.INVALID
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return FitnessClientStatus.INVALID
    }

    /**
     * Unlike the other numeric queries it takes no segment argument; it falls back to 0.
     */
    fun getDistance(start: Long, end: Long, act: String?): Long {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return getDistance(start, end, act)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return 0
    }

    fun getSpeed(startMillis: Long, endMillis: Long, activity: String?, seg: Int): Long {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return getSpeed(startMillis, endMillis, activity, seg)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return 0
    }

    fun getActiveTime(startMillis: Long, endMillis: Long, activity: String?, seg: Int): Long {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return getActiveTime(startMillis, endMillis, activity, seg)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return 0
    }

    fun getElevation(start: Long, end: Long, act: String?, seg: Int): FitnessElevation? {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return getElevation(start, end, act, seg)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return null
    }

    fun getHeartRate(startMillis: Long, endMillis: Long, activity: String?, seg: Int): FitnessHeartRate? {
        if (serviceBound && service != null) {
            service?.run {
                try {
                    return getHeartRate(startMillis, endMillis, activity, seg)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
        return null
    }

    /**
     * A null array from the service is replaced by an empty one, so callers can iterate without a
     * null check.
     */
    val supportedActivities: Array<String>
        get() {
            if (serviceBound && service != null) {
                service?.run {
                    try {
                        return supportedActivities ?: arrayOf()
                    } catch (e: RemoteException) {
                        KLog.w(TAG, "Unable to get info from service: " + e.message)
                    }
                }
            }
            return arrayOf()
        }

    /**
     * Null when unbound or on RemoteException, so callers must check it before starting an
     * activity with it.
     */
    val settingsIntent: Intent?
        get() {
            if (serviceBound && service != null) {
                service?.run {
                    try {
                        return settingsIntent
                    } catch (e: RemoteException) {
                        KLog.w(TAG, "Unable to get info from service: " + e.message)
                    }
                }
            }
            return null
        }

    val deviceName: String?
        get() {
            if (serviceBound && service != null) {
                service?.run {
                    try {
                        return deviceName
                    } catch (e: RemoteException) {
                        KLog.w(TAG, "Unable to get info from service: " + e.message)
                    }
                }
            }
            return null
        }

    /**
     * Read twice per call, once in the guard and once in run; the safe call means a disconnect
     * between the two skips the call instead of throwing.
     */
    val service: FitnessServiceInterface?
        get() = boundService

    companion object {
        private val TAG = KLog.makeLogTag(FitnessBroker::class.java)
    }
}
