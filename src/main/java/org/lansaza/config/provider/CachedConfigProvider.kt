package org.lansaza.config.provider

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import kotlinx.serialization.json.Json
import kotlin.reflect.KClass
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.toEnum

/**
 * Base class that defines values that can be used through out the application
 */
abstract class CachedConfigProvider(
    context: Context,
    private val cacheValues: Boolean = true
) {
    /**
     * Keep only the application context so a long-lived provider does not hold on to an Activity.
     */
    private val appContext = context.applicationContext

    protected val json: Json by lazy {
        Json { ignoreUnknownKeys = true }
    }

    private val valueCache: HashMap<String, String> by lazy {
        HashMap()
    }

    // Drops cached values and reloads when the stored config changes
    private val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            // The reload runs even with an empty cache: a write through setString has already
            // dropped its entry, while the values derived from it are still held.
            if (cacheValues) {
                valueCache.clear()
                reload()
            } else {
                reload()
            }
        }
    }
    init {
        if (cacheValues) {
            // Only caching providers listen for changes. Passing true also reports changes on URIs
            // below the config URI.
            context.contentResolver.registerContentObserver(
                LocalConfigProvider.getContentUri(context),
                true,
                contentObserver
            )
        }
    }

    /**
     * A null key drops every cached value. Does nothing when caching is off.
     */
    private fun clearCacheEntry(key : String?) {
        if (cacheValues) {
            synchronized(valueCache) {
                if (key == null) {
                    valueCache.clear()
                } else {
                    valueCache.remove(key)
                }
            }
        }
    }

    /**
     *  Reloads the provider values
     */
    abstract fun reload()

    /**
     *  Gets the value of type Boolean by key
     */
    fun getBoolean(key: String): Boolean {
        // The comparison ignores case. A missing key reads as an empty string, so it gives false.
        return getString(key).equals("true", true)
    }

    /**
     *  Gets the application context
     */
    protected val context
        get() = appContext

    /**
     *  Gets the value of type Enum by key
     */
    fun <T : Enum<T>> getEnum(key: String, clazz: KClass<T>) : T {
        return getString(key).toEnum(clazz)
    }

    /**
     *  Gets the value of type String by key
     */

    fun getString(key: String, defaultValue : String? = null): String {
        // Cached values are never null because reads go through orEmpty(). A null here therefore
        // means a cache miss.
        var result : String? = null
        if (cacheValues) {
            synchronized(valueCache) {
                if (valueCache.containsKey(key)) {
                    // The value has already been accessed
                    result = valueCache[key]
                }
            }
        }
        if (result == null) {
            // The value read here, including defaultValue, is cached under the key. Later calls
            // with another default get this value until the entry is dropped.
            result = LocalConfigProvider.readValue(appContext, key, defaultValue).orEmpty()
            if (cacheValues) {
                synchronized(valueCache) {
                    valueCache[key] = result!!
                }
            }
        }
        return result!!
    }

    fun setString(key: String, value: String?) {
        LocalConfigProvider.writeValue(appContext, key, value)
        // Drop the entry after writing so the next read fetches the new value, and the values
        // derived from it at once: the change observer runs later, on the main looper.
        clearCacheEntry(key)
        reload()
    }


    companion object {
        private val LOG_TAG = KLog.makeLogTag(CachedConfigProvider::class.java)
    }
}
