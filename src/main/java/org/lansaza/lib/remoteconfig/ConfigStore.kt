/*
 * Abstracts the key/value store behind remote configuration, with an update switch and the last
 * update time.
 */
package org.lansaza.lib.remoteconfig

/**
 * Remote configuration values by key.
 */
interface ConfigStore {
    fun setUpdatesEnabled(enabled: Boolean)

    fun getLastUpdateTime(): Long

    /**
     * @return the value, empty when the key is absent
     */
    fun getString(key: String): String
}
