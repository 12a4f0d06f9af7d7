/*
 * Gathers the key-value details a crash report carries: a launcher entry with the home app's
 * package and version, and one "config/<key>" entry per top-level field of the local config JSON.
 * Each step catches its own exceptions and stores "Unknown: <message>" instead. sendReport passes
 * three flags derived from BuildEnv.isDebug() to the CrashReporter send.
 */
package org.lansaza.lib.utils

import android.content.Context
import android.content.Intent
import com.google.gson.JsonObject
import org.lansaza.config.BuildEnv
import org.lansaza.config.provider.LocalConfigProvider
import org.lansaza.lib.crash.CrashReporter
import org.lansaza.lib.extensions.getLauncherPackage
import org.lansaza.lib.extensions.getVersionName
import org.lansaza.lib.utils.JsonUtils.fromJson

object DebugInfoProvider : CrashReporter() {
    /**
     * The name other callers use for this object
     */
    @JvmField
    val instance = this

    override fun collectInfo(context: Context): Map<String, String> {
        val result = hashMapOf(
            "launcher" to getLauncherInfo(context)
        )
        addConfigInfo(context, result)
        return result
    }

    fun sendReport(context: Context) {
        super.send(context, !BuildEnv.isDebug(), BuildEnv.isDebug(), BuildEnv.isDebug())
    }

    private fun addConfigInfo(context: Context, result: HashMap<String, String>) {
        try {
            fromJson(
                LocalConfigProvider.get(LocalConfigProvider.CONFIG_TYPE, context),
                JsonObject::class.java
            )?.apply {
                for ((key, value) in this.entrySet()) {
                    // Gson's toString writes the element as JSON text, so a string field such as
                    // dark is stored as "\"dark\"" with its quotes, and a nested object becomes
                    // one JSON string.
                    result["config/$key"] = value.toString()
                }
            }
        } catch (e: Exception) {
            // If reading or parsing the config throws, this single "config" entry stands in for
            // the per-key entries.
            result["config"] = "Unknown: " + e.message
        }
    }

    private fun getLauncherInfo(context: Context): String {
        return try {
            val launcherIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
            }
            // A null or empty package gives the fixed fallback text; otherwise package p with
            // version 3.1 yields "p (v3.1)".
            context.getLauncherPackage()?.takeIf { it.isNotEmpty() }?.let {
                "%s (v%s)".format(it, context.getVersionName(it))
            } ?: "Unable to get launcher info"
        } catch (e: Exception) {
            "Unknown: " + e.message
        }
    }
}
