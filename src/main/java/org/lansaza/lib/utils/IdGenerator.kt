/*
 * Hands out increasing integer ids, the first call returning 101.
 */
package org.lansaza.lib.utils

object IdGenerator {
    private var counter = 100

    @JvmStatic
    @Synchronized
    fun nextId(): Int {
        counter++
        return counter
    }

}
