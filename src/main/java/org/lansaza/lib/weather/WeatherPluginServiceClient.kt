/*
 * Keeps one process-wide connection to a separately packaged weather plugin service. It binds the
 * service when the singleton is built and again on every getOrCreate call. The connection
 * callbacks store or clear the bound interface. loadSubscriptions uses that interface to fetch an
 * encrypted subscription payload and caches the raw string, so the last payload is still usable
 * after a disconnect. getSubscriptions decrypts and parses that payload into JSON objects; when
 * nothing usable comes back, it asks the service to re-query purchases and then throws.
 * hasValidSubscription posts each parsed subscription to a validation endpoint.
 */
package org.lansaza.lib.weather

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.annotation.WorkerThread

import com.google.gson.JsonArray
import com.google.gson.JsonObject

import org.lansaza.api.weather.IKustomWeatherPluginService
import org.lansaza.lib.utils.HttpClient
import org.lansaza.lib.utils.bodyAsString
import org.lansaza.lib.KLog
import org.lansaza.lib.crypto.SeedHelper
import org.lansaza.lib.extensions.logTag
import org.lansaza.lib.utils.JsonUtils

import crypto.DesCrypto

/**
 * Singleton class that wraps and keeps track of the weather plugin service connection
 */
class WeatherPluginServiceClient private constructor(sourceContext: Context) {
    /**
     * Only the application context is held, so the long-lived singleton never keeps an activity or
     * service context.
     */
    private val context: Context = sourceContext.applicationContext
    private var iWeatherService: IKustomWeatherPluginService? = null
    private var serviceBound = false
    /**
     * Raw, still-encrypted payload from the last successful fetch, reused whenever iWeatherService
     * is null.
     */
    private var cachedSubscriptions: String? = null

    /**
     * A disconnect sets the interface back to null, so later loads fall back to
     * cachedSubscriptions until the system reconnects.
     */
    private val serviceConnection: ServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(name: ComponentName, boundService: IBinder) {
            setWeatherService(IKustomWeatherPluginService.Stub.asInterface(boundService))
        }

        override fun onServiceDisconnected(name: ComponentName) {
            setWeatherService(null)
        }
    }

    init {
        bindPluginService(false)
    }

    /**
     * With restore set and a binding already active, it unbinds first so the fresh binding
     * replaces the old one. serviceBound takes the result of bindService and keeps its previous
     * value if bindService throws.
     */
    private fun bindPluginService(restore: Boolean) {
        if (serviceBound && restore) {
            unbindPluginService()
        }
        val intent = Intent()
        intent.setClassName(KUSTOM_WEATHER_PKG, KUSTOM_WEATHER_BACKEND_SERVICE)
        try {
            serviceBound = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
        } catch (e: Exception) {
            KLog.warn(logTag(), "Unable to bind service", e)
        }

    }

    /**
     * Binds lazily if needed. The bind is asynchronous, so the first call after binding may still
     * see a null interface and use the cache. It returns null when decryption yields null or the
     * array is empty, so callers treat an empty list like a missing one.
     */
    private fun loadSubscriptions(): JsonArray? {
        if (!serviceBound) {
            bindPluginService(false)
        }

        val key = SeedHelper.getServiceDESSeed()
        // Falls back to the last subscriptions received when the service is not available
        val data = iWeatherService?.fetchSubscriptions()?.also { cachedSubscriptions = it } ?:
                cachedSubscriptions
        val decrypted = DesCrypto.decrypt(key, data)
        return decrypted?.let {
              JsonUtils.getInstance().fromJson(decrypted, JsonArray::class.java)
        }?.takeIf { it.size() > 0 }

    }

    /**
     * Any exception from unbindService is swallowed, and serviceBound is left unchanged.
     */
    private fun unbindPluginService() {
        if (serviceBound) {
            try {
                context.unbindService(serviceConnection)
            } catch (ignore: Exception) {
            }

        }
    }

    /**
     * Every array element must be a string holding JSON, and elements that fail to parse are
     * dropped. When loading fails, purchases are re-queried before the exception is thrown so the
     * service can refresh its data.
     */
    fun getSubscriptions(): List<JsonObject> {
        val subscriptions = loadSubscriptions()
        if (subscriptions == null) {
            val exception = WeatherException("Weather Subscription invalid or expired")
            queryPurchases()
            throw exception
        }
        return subscriptions.mapNotNull { e ->
            e.asString.let {
                JsonUtils.tryParseJson(it, JsonObject::class.java)
            }
        }
    }

    fun getWeatherService(): IKustomWeatherPluginService? = iWeatherService

    fun setWeatherService(iWeatherService: IKustomWeatherPluginService?) {
        this.iWeatherService = iWeatherService
    }

    /**
     * Does nothing when not bound or while the interface has not yet connected.
     */
    fun queryPurchases() {
        KLog.info(logTag(), "Trying to query purchases")
        if (serviceBound) {
            iWeatherService?.queryPurchases()
        }
    }

    /**
     * Blocks on HTTP calls, so it must run off the main thread. It returns true on the first 2xx
     * response and skips subscriptions answered with 401. Any other outcome, including a null
     * response, also counts as valid. It returns false only when every parsed subscription got 401
     * or none parsed. It throws WeatherException when subscriptions cannot be loaded.
     */
    @WorkerThread
    fun hasValidSubscription(): Boolean {
        for (subscription in getSubscriptions()) {
            val request = HttpClient.create(
                    context,
                    "https://apps.weatherplugin.example/api/validate/subscription"
            ) { postJson(subscription) }
            val response = request.execute()
            if (response?.isSuccessful == true) {
                return true
            }
            if (response?.code == 401) {
                KLog.warn(logTag(), "Expired subscription")
                continue
            }
            // Any other failure does not invalidate the subscription
            KLog.warn(logTag(), "Unable to connect to the backend: " + response?.run {
                bodyAsString(strict = false)
            })
            return true
        }
        return false
    }

    companion object {

        private val TAG = KLog.tagFor(WeatherPluginServiceClient::class.java)

        @SuppressLint("StaticFieldLeak")
        private var sInstance: WeatherPluginServiceClient? = null

        const val KUSTOM_WEATHER_PKG = "org.lansaza.weather"
        const val KUSTOM_WEATHER_BACKEND_SERVICE =
            "org.lansaza.weather.KustomWeatherPluginService"

        @JvmStatic
        fun getOrCreate(context: Context): WeatherPluginServiceClient {
            // The lock on TAG guards only creation; the bind below runs on every call, outside the
            // lock.
            synchronized(TAG) {
                if (sInstance == null) {
                    sInstance = WeatherPluginServiceClient(context)
                }
            }
            return sInstance!!.also {
                it.bindPluginService(false)
            }
        }
    }

}
