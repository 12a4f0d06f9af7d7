package org.lansaza.lib.utils

/**
 * Number helpers for ids and keys.
 */
object NumberHelper {

    /**
     * Never negative, also for Int.MIN_VALUE, which gives 2147483648.
     */
    @JvmStatic
    fun abs(value: Int): Long = kotlin.math.abs(value.toLong())
}
