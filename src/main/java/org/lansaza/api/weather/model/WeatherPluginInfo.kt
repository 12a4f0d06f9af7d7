/*
 * Snapshot of one installed package's name and version code, read once from PackageManager. The
 * object doesn't change if that app is later updated.
 */
package org.lansaza.api.weather.model

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

/**
 * The installed weather plugin app: its package and version.
 */
class WeatherPluginInfo(val packageName: String, val versionCode: Long) {

    companion object {
        /**
         * @return the plugin's info, null when the package is not installed
         */
        @JvmStatic
        fun load(context: Context, pkg: String): WeatherPluginInfo? = try {
            // PackageInfoCompat gives the long version code on every API level. A package that
            // isn't installed throws NameNotFoundException, which the catch turns into null.
            WeatherPluginInfo(pkg, PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(pkg, 0)))
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
    }
}
