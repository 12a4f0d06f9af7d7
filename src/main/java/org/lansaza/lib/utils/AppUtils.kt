/*
 * Wraps PackageManager, UsageStatsManager and ActivityManager lookups about installed apps:
 * labels, version codes, signing hashes, content-provider owners, the foreground app and string
 * resources of other packages. Most package queries go through getPackageInfoCached, which keeps
 * found PackageInfo objects in a map guarded by its own monitor. clearCachedPackage and
 * onPackageChanged evict entries, so a package broadcast handler can keep version and label
 * results current. Provider lookups use a second synchronized map. Failures are mostly logged and
 * turned into null, 0, "" or an empty list rather than thrown.
 */
package org.lansaza.lib.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.SigningInfo
import android.content.res.Resources
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.security.MessageDigest
import java.util.SortedMap
import java.util.TreeMap
import org.apache.commons.lang3.StringUtils
import org.lansaza.lib.KLog

object AppUtils {
    private val logTag = KLog.tagFor(AppUtils::class.java)

    private val kustomPackages = arrayOf(
        "org.lansaza.wallpaper", "org.lansaza.widget", "org.lansaza.lockscreen",
        "org.lansaza.watch"
    )
    /**
     * Maps a provider authority to the package that owns it; only successful resolutions are
     * stored, so an unresolved authority is looked up again on each call.
     */
    private val authorityPackages = HashMap<String, String>()

    /**
     * Holds only packages that were found; a failed lookup is never stored, so a missing package
     * costs a PackageManager call every time.
     */
    private val packageInfoCache = HashMap<String, PackageInfo>()

    /**
     * Turns each byte into two uppercase hex digits, high nibble first; masking with 0xFF makes
     * negative bytes positive, so byte -1 becomes 255 and then "FF", and 0x0A becomes "0A".
     */
    private fun toHex(bytes: ByteArray): String {
        val buffer = CharArray(bytes.size * 2)
        val hexChars = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
        for (i in bytes.indices) {
            val v = bytes[i].toInt() and 0xFF
            buffer[i * 2] = hexChars[v ushr 4]
            buffer[i * 2 + 1] = hexChars[v and 0x0F]
        }
        return String(buffer)
    }

    @JvmStatic
    fun getForegroundPackage(context: Context): String? {
        val usageStatsManager = context.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val ts = System.currentTimeMillis()
        // The window is 1000 * 1000 ms = 1,000,000 ms, about 16.7 minutes back from now.
        val usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, ts - 1000 * 1000, ts)
        var foregroundPackage: String? = null
        if (usageStatsList != null) {
            val sortedMap: SortedMap<Long, UsageStats> = TreeMap()
            for (usageStats in usageStatsList) {
                // Keys are timestamps, so two entries with the same lastTimeUsed collapse and the
                // one seen later wins.
                sortedMap[usageStats.lastTimeUsed] = usageStats
            }
            if (sortedMap.isEmpty()) {
                return null
            }
            // lastKey is the largest timestamp, so this is the most recently used package.
            val mySortedMap: UsageStats? = sortedMap[sortedMap.lastKey()]
            foregroundPackage = mySortedMap!!.packageName
        }
        // When StringUtils.isEmpty holds for the usage-stats result, falls back to the top task of the running
        // task list.
        if (StringUtils.isEmpty(foregroundPackage)) {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            @Suppress("DEPRECATION")
            val tasks = am.getRunningTasks(1)
            val currentAppTask = if (tasks != null && tasks.size > 0)
                tasks[0]
            else
                null
            if (currentAppTask != null) {
                val topActivity = currentAppTask.topActivity ?: return null
                val packageName = topActivity.packageName ?: return null
                val packageManager = context.packageManager
                try {
                    @Suppress("DEPRECATION")
                    val packageInfo = packageManager.getPackageInfo(packageName, 0)
                    return packageInfo.packageName
                } catch (e: PackageManager.NameNotFoundException) {
                    return null
                }

            }
            return null
        }
        return foregroundPackage
    }

    @JvmStatic
    fun getKustomVersion(context: Context): Int {
        var versionCode = 0
        for (packageName in kustomPackages) {
            if (isPackageInstalled(context, packageName)) {
                // skipCache true forces a fresh PackageManager read, though the result is still
                // written back to the cache.
                versionCode = versionCode.coerceAtLeast(
                    getVersionCodeCached(
                        context,
                        packageName,
                        true
                    )
                )
            }
        }
        return versionCode / 1000000
    }

    @JvmStatic
    fun getPackageLabel(context: Context, pkgName: String?): CharSequence {
        return getPackageLabelOrDefault(context, pkgName)
    }

    @JvmStatic
    @JvmOverloads
    fun getPackageLabelOrDefault(context: Context, pkgName: String?, defValue: String? = null): CharSequence {
        if (pkgName.isNullOrEmpty()) {
            return defValue ?: pkgName ?: ""
        }
        val packageManager = context.packageManager
        try {
            val pkgInfo = getPackageInfoCached(context, pkgName, false)
            val label = pkgInfo?.applicationInfo?.loadLabel(packageManager)
            // Falls back to defValue, then the raw package name, when the package or its label
            // cannot be loaded.
            return label ?: defValue ?: pkgName
        } catch (e: PackageManager.NameNotFoundException) {
            return defValue ?: pkgName
        }

    }

    @JvmStatic
    fun getPackageInfo2(context: Context, packageName: String): PackageInfo? {
        return getPackageInfoCached(context, packageName)
    }

    @JvmStatic
    @JvmOverloads
    fun getPackageInfoCached(context: Context,
                             packageName: String,
                             skipCache: Boolean = false): PackageInfo? {

        var pkgInfo: PackageInfo? = null
        if (!skipCache) {
            synchronized(packageInfoCache) {
                if (packageInfoCache.containsKey(packageName)) {
                    return packageInfoCache[packageName]
                }
            }
        }
        try {
            val packageManager = context.packageManager
            pkgInfo = packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            // A package that is gone is evicted, so a cached entry from before an uninstall is
            // dropped when skipCache forces a re-read.
            synchronized(packageInfoCache) {
                packageInfoCache.remove(packageName)
            }
        } catch (e: Exception) {
            // Other errors are only logged; pkgInfo stays null and the cache is left untouched.
            KLog.warn(logTag, "Unable to read version info: " + e.message)
        }
        if (pkgInfo != null) {
            synchronized(packageInfoCache) {
                packageInfoCache[packageName] = pkgInfo
            }
        }
        return pkgInfo
    }

    private fun getPackageResources(context: Context, pkg: String): Resources? {

        if (pkg.isNotEmpty()) {
            try {
                return context.packageManager.getResourcesForApplication(pkg)
            } catch (e: Exception) {
                KLog.warn(logTag, "Unable to get package resources", e)
            }

        }
        return null

    }

    @JvmStatic
    fun getStringResource(context: Context, pkg: String, id: String): String {
        val resources = getPackageResources(context, pkg)

        if (resources != null) {
            val resId = resources.getIdentifier(id, "string", pkg)
            if (resId != 0) {
                return resources.getString(resId)
            }
        }
        return ""

    }

    @JvmStatic
    @SuppressLint("PackageManagerGetSignatures")
    fun getSignatureHashes(context: Context, packageName: String = context.packageName): List<String> {
        try {
            val md = MessageDigest.getInstance("SHA")
            val signatures: List<String>
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val packageInfo = context.packageManager
                    .getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                val signingInfo: SigningInfo = packageInfo.signingInfo!!
                // With multiple signers every current signer is hashed; with a single signer the
                // rotation history is hashed, so past certificates count too.
                if (signingInfo.hasMultipleSigners()) {
                    signatures = signingInfo.apkContentsSigners.map {
                        // digest() resets md, so one instance can be reused and each certificate
                        // gets its own independent hash.
                        md.update(it.toByteArray())
                        val digest = md.digest()
                        toHex(digest)
                    }
                } else {
                    signatures = signingInfo.signingCertificateHistory.map {
                        md.update(it.toByteArray())
                        val digest = md.digest()
                        toHex(digest)
                    }
                }
            } else {
                @Suppress("DEPRECATION")
                val packageInfo = context.packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
                @Suppress("DEPRECATION")
                signatures = packageInfo.signatures!!.map {
                    md.update(it.toByteArray())
                    val digest = md.digest()
                    toHex(digest)
                }
            }
            return signatures
        } catch (e: Exception) {
            KLog.warn(logTag, "Unable to get signatures for pkg: $packageName")
            return emptyList()
        }

    }

    @JvmStatic
    fun getProviderPackage(context: Context, authority: String): String? {
        // The whole check, resolve and store sequence runs under the map's lock, so concurrent
        // callers do not resolve the same authority at once.
        synchronized(authorityPackages) {
            if (!authorityPackages.containsKey(authority)) {
                try {
                    val providerInfo = context.packageManager.resolveContentProvider(
                        authority,
                        PackageManager.GET_META_DATA
                    )
                    if (providerInfo?.packageName != null) {
                        authorityPackages[authority] = providerInfo.packageName
                        return providerInfo.packageName
                    }
                } catch (e: Exception) {
                    KLog.warn(logTag, "Unable to get resolve provider pkg", e)
                }
                return null
            }
            return authorityPackages[authority]
        }
    }

    @JvmStatic
    fun getVersionCode(context: Context, packageName: String): Int {
        return getVersionCodeCached(context, packageName)
    }

    @JvmStatic
    @JvmOverloads
    fun getVersionCodeCached(context: Context, packageName: String, skipCache: Boolean = false): Int {
        // versionCode is the legacy int code; 0 means the package could not be read.
        val packageInfo = getPackageInfoCached(context, packageName, skipCache)
        @Suppress("DEPRECATION")
        return packageInfo?.versionCode ?: 0
    }

    @JvmStatic
    fun getVersionName(context: Context, packageName: String): String {
        val packageInfo = getPackageInfoCached(context, packageName)
        return packageInfo?.versionName ?: ""
    }

    @JvmStatic
    fun clearCachedPackage(packageName: String) {
        synchronized(packageInfoCache) {
            packageInfoCache.remove(packageName)
        }
    }

    /**
     * Called with the data of a package broadcast, "package:<name>".
     */
    @JvmStatic
    fun onPackageChanged(data: String?) {
        // "package:com.example.app" becomes "com.example.app"; data without the prefix is used
        // whole, and null does nothing.
        data?.removePrefix("package:")?.let { clearCachedPackage(it) }
    }

    @JvmStatic
    @Deprecated("Use Kotlin Extension PackageManagers.packageInstalled()")
    fun isPackageInstalled(context: Context, packageName: String): Boolean {
        try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA)
            return true
        } catch (ignored: PackageManager.NameNotFoundException) {
            // Nothing to do here
        } catch (e: Exception) {
            KLog.error(logTag, "Unable to search pkg", e)
        }

        return false
    }

    @JvmStatic
    fun getResolvedPackage(context: Context, intent: Intent): String? {
        try {
            // With flags 0, the package of the activity that resolves the intent is returned, or
            // null when none resolves or the query throws.
            val resolveInfo = context.packageManager.resolveActivity(intent, 0)
            if (resolveInfo?.activityInfo != null) {
                return resolveInfo.activityInfo.packageName
            }
        } catch (e: Exception) {
            KLog.warn(logTag, "Unable to get resolve intent", e)
        }

        return null
    }

    @JvmStatic
    fun haveSameSignature(context: Context, pkg: String): Boolean {
        val contextPackageName = context.packageName
        val signatures1 = getSignatureHashes(context, contextPackageName)
        val signatures2 = getSignatureHashes(context, pkg)
        if (signatures1.isEmpty() || signatures2.isEmpty()) {
            return false
        }
        signatures1.forEach {
            if (signatures2.contains(it)) {
                return true
            }
        }
        return false
    }

    @JvmStatic
    fun openAppSettings(context: Context, pkg: String) {
        // The package: URI makes the settings screen open on the details of pkg.
        val packageURI = Uri.parse("package:$pkg")
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
        context.startActivity(intent)
    }
}
