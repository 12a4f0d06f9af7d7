/*
 * Unit conversions for temperature and wind speed, plus a dp-to-pixel conversion based on the
 * system display metrics, which ignore any app-level display override.
 */
package org.lansaza.lib.extensions

import android.content.res.Resources
import android.util.TypedValue

/**
 * 20 °C gives 68.0 °F.
 */
val Number.c2f: Number get() = toDouble() * 9.0 / 5.0 + 32.0

val Number.f2c: Number get() = (toDouble() - 32.0) * 5.0 / 9.0

/**
 * 10 m/s gives about 22.37 mph.
 */
val Number.ms2mph: Number get() = toDouble() * 2.2369362920544

/**
 * dp to pixels with the system display metrics.
 */
fun Number.dpToPx(): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toFloat(), Resources.getSystem().displayMetrics)

@JvmName("dpToPxOf")
fun dpToPx(dp: Number): Float = dp.dpToPx()
