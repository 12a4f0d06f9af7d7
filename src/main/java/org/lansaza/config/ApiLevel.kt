/*
 * Exposes SDK version checks as lazily computed booleans, each true on that release or any later
 * one, so every comparison against SDK_INT runs once per process.
 */
package org.lansaza.config

import android.os.Build

/**
 * A simple helper that caches API level checks
 */
object ApiLevel {

    @JvmStatic
    val isNougat: Boolean by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.N }

    @JvmStatic
    val isOreo: Boolean by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O }

    @JvmStatic
    val isAndroid10: Boolean by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }

    @JvmStatic
    val isAndroid11: Boolean by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.R }

}
