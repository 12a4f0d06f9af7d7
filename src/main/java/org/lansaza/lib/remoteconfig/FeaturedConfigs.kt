/*
 * Keeps the config keys that list featured items, in registration order and without duplicates. It
 * resolves them through ConfigHolder and skips keys whose value is empty, including every key
 * before ConfigHolder.init.
 */
package org.lansaza.lib.remoteconfig

/**
 * Names of the remote config values that list the featured items of an environment.
 */
object FeaturedConfigs {
    private val names = LinkedHashSet<String>()

    @JvmStatic
    @Synchronized
    fun register(name: String) {
        names.add(name)
    }

    /**
     * @return the registered values that are set
     */
    @JvmStatic
    @Synchronized
    fun getValues(): List<String> = names.map { ConfigHolder.getString(it) }.filter { it.isNotEmpty() }
}
