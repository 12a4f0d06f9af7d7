/*
 * Binds to CoreService and passes broadcast-variable reads and writes to it. Every call returns
 * null or does nothing while the bind flag is false or no proxy has arrived. Binding starts in the
 * constructor, and the connection callback stores the proxy and dispatches BROADCAST_FLAGS. When
 * visibility changes, the broker rebinds if needed, passes the visible state to the service
 * outside the editor, and clears the expression cache when hidden. Non-plain broadcast entries are
 * wrapped in Expression objects, kept per extension and variable name under the cache's own lock.
 */
package org.lansaza.lib.brokers

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import android.os.RemoteException
import org.lansaza.lib.KContext
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.parser.Expression
import org.lansaza.lib.services.CoreService
import org.lansaza.lib.services.CoreServiceApi

class ExpressionBroker(kServiceManager: BrokerManager?) : Broker(kServiceManager) {

    /**
     * Set only by the connection callbacks, so it is null both before the first connect and after
     * a disconnect; every call checks it before use.
     */
    private var iCoreService: CoreServiceApi? = null
    /**
     * Holds the boolean returned by bindService: true means the system accepted the bind request,
     * even though the proxy may not have arrived yet.
     */
    private var serviceBound = false
    /**
     * Keyed by "extension-varName" and touched only inside synchronized(expressionCache), so a
     * lookup and the clear on hide cannot interleave.
     */
    private val expressionCache = HashMap<String, Expression>()
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, boundService: IBinder?) {
            iCoreService = CoreServiceApi.Stub.asInterface(boundService)
            // The proxy is stored before dispatching, so anything re-reading values in response to
            // BROADCAST_FLAGS already finds it set.
            dispatch(UpdateFlags.BROADCAST_FLAGS)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            iCoreService = null
        }
    }

    companion object {
        private val TAG = KLog.makeLogTag(ExpressionBroker::class.java)
    }

    init {
        bindCoreService()
    }

    private fun bindCoreService() {
        // Skips the bind request while the flag says a bind is already in place, so repeated
        // visibility events do not issue duplicate binds.
        if (!serviceBound) {
            unbindCoreService()
            serviceBound = context.bindService(
                Intent(context, CoreService::class.java),
                serviceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    private fun unbindCoreService() {
        if (serviceBound) {
            try {
                // Exceptions from unbinding are swallowed, so onDestroy does not throw when the
                // connection is no longer registered.
                context.unbindService(serviceConnection)
            } catch (ignored: Exception) {
            }
        }
    }

    override fun onDestroy() {
        unbindCoreService()
    }

    override fun onVisibilityChanged(isVisible: Boolean) {
        // Rebinds on becoming visible if either the proxy was lost through a disconnect or the
        // earlier bind was refused.
        if (isVisible && (iCoreService == null || !serviceBound)) {
            bindCoreService()
        }
        // The visible state goes to the service only outside the editor; a RemoteException is
        // logged and the cache handling below still runs.
        if (!isEditor && iCoreService != null && serviceBound) {
            iCoreService?.run {
                try {
                    setVisible(isVisible)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to talk with service: " + e.message)
                }
            }
        }
        synchronized(expressionCache) {
            // Dropping the cached Expression objects means the next read after becoming visible
            // creates fresh ones with the KContext passed at that time.
            if (!isVisible) {
                expressionCache.clear()
            }
        }
    }

    val serviceInfo: String?
        get() {
            if (serviceBound && iCoreService != null) {
                iCoreService?.run {
                    try {
                        return serviceInfo
                    } catch (e: RemoteException) {
                        KLog.w(TAG, "Unable to get info from service: " + e.message)
                    }
                }
            }
            return null
        }

    /**
     * Returns the raw value for plain entries and a cached Expression carrying the entry's value
     * for the others. Returns null when unbound, when the service has no entry, or when the call
     * throws RemoteException.
     */
    fun getBroadcastValue(
        kContext: KContext?,
        extension: String?,
        varName: String?
    ): Any? {
        if (serviceBound && iCoreService != null) {
            try {
                val entry = iCoreService?.getBroadcastEntry(extension, varName)
                if (entry != null) {
                    if (!entry.isPlain) {
                        // For extension "clock" and varName "tz" the key is "clock-tz"; null parts
                        // format as "null", so two nulls give "null-null".
                        val key = String.format("%s-%s", extension, varName)
                        synchronized(expressionCache) {
                            if (!expressionCache.containsKey(key)) {
                                expressionCache[key] = Expression(kContext)
                            }
                            // Every caller asking for this key gets the same Expression instance,
                            // and each call overwrites its value with the latest entry.
                            val exp = expressionCache[key]!!
                            exp.value = entry.value // Changes expression value
                            return exp
                        }
                    } else {
                        return entry.value
                    }
                }
            } catch (e: RemoteException) {
                KLog.w(TAG, "Unable to get info from service: " + e.message)
            }
        }
        return null
    }

    fun sendBroadcastData(serializedBroadcastData: String) {
        if (serviceBound && iCoreService != null) {
            iCoreService?.run {
                try {
                    sendBroadcast(serializedBroadcastData)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
    }

    fun setVariable(extension: String?, varName: String?, varValue: String?) {
        if (serviceBound && iCoreService != null) {
            iCoreService?.run {
                try {
                    setVariable(extension, varName, varValue)
                } catch (e: RemoteException) {
                    KLog.w(TAG, "Unable to get info from service: " + e.message)
                }
            }
        }
    }
}
