package org.lansaza.config.provider

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import kotlin.reflect.KClass
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.parseEnum

/**
 * With cacheValues true, values are kept in memory and a change observer is registered. With
 * false, every read goes to the provider.
 */
abstract class LocalConfigClient(context: Context, private val cacheValues: Boolean) {

    /**
     * Only the application context is held, so a long-lived client does not keep an Activity
     * alive.
     */
    private val appContext: Context = context.applicationContext!!
    private val cache = lazy { hashMapOf<String, String>() }
    private val cacheMap by cache

    protected val context: Context
        get() = appContext

    /**
     * Content observer to listen for changes
     */
    private val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        // Runs on the main thread because the observer's Handler uses the main looper.
        override fun onChange(self: Boolean) {
            if (cacheValues) {
                // Also with an empty map: a write through putString has already dropped its
                // entry, while the subclass's values derived from it are still held.
                KLog.d(LOG_TAG, "Config content changed, invalidating cache")
                cacheMap.clear()
                invalidateCache()
            } else {
                invalidateCache()
            }
        }
    }

    /**
     * On init we enable update notification for the content provides
     */
    init {
        if (cacheValues) {
            KLog.i(LOG_TAG, "Registering observer for config changes")
            // notifyForDescendants is true, so a change to any URI under the provider root
            // triggers onChange.
            context.contentResolver.registerContentObserver(
                LocalConfigProvider.getUri(context),
                true,
                observer
            )
        }
    }

    /**
     * Method called when config changes are detected and cache needs to be cleared.
     */
    abstract fun invalidateCache()

    /**
     * Clear local entry from local cache.
     */
    private fun clearCacheEntry(key: String?) {
        if (cacheValues) {
            synchronized(cacheMap) {
                // A null key drops every cached entry.
                if (key == null) {
                    cacheMap.clear()
                } else {
                    cacheMap.remove(key)
                }
            }
        }
    }

    /**
     * Obtain a boolean value from preferences
     *
     * @param key
     */
    fun getBoolean(key: String): Boolean {
        return getString(key).equals("true", ignoreCase = true)
    }

    /**
     * Obtain a Enum value from settings
     *
     * @param key   the key to retrieve
     * @param clazz the Enum class
     * @param <T>   the Enum class
     * @return the value from settings
     */
    fun <T : Enum<T>> getEnum(key: String, clazz: KClass<T>): T {
        return parseEnum(getString(key), clazz)
    }

    /**
     * Obtain a String value from settings
     *
     * @param key the key to retrieve
     * @return the value from settings
     */
    fun getString(key: String, defaultValue: String? = null): String {
        if (cacheValues) {
            synchronized(cacheMap) {
                // containsKey is used because empty strings are cached too, and an empty value
                // must still count as a hit.
                if (cacheMap.containsKey(key)) {
                    return cacheMap[key].orEmpty()
                }
            }
        }
        // Null becomes empty, so the cache never holds null. The value cached is the one produced
        // with the first caller's default, and later calls get it whatever default they pass.
        val value = LocalConfigProvider.getString(context, key, defaultValue).orEmpty()
        if (cacheValues) {
            synchronized(cacheMap) {
                cacheMap[key] = value
            }
        }
        return value
    }

    /**
     * Stores a String into settings
     *
     * @param key   the key to store
     * @param value the value to store
     */
    fun putString(key: String, value: String?) {
        LocalConfigProvider.setString(context, key, value)
        // Only this key is dropped, so the next read refetches it from the provider.
        clearCacheEntry(key)
    }

    companion object {
        // Local logger tag
        val LOG_TAG = KLog.makeLogTag(LocalConfigClient::class.java)
    }
}
