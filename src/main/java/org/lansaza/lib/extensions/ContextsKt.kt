/*
 * Extension helpers on Context and Activity that query the package manager, theme attributes,
 * connectivity and running processes, and that start activities or show toasts. Most queries catch
 * their lookup failure and return a fallback (false, null, 0 or an empty string) instead of
 * throwing. Activity launches go through startActivitySafely, which adds a new-task flag for other
 * packages and reports a missing target through showToast, which posts to the main thread.
 */
@file:JvmName("ContextExtensions")

package org.lansaza.lib.extensions

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.widget.Toast
import androidx.annotation.AttrRes
import androidx.annotation.StringRes
import androidx.annotation.AnyRes
import androidx.core.content.ContextCompat
import org.lansaza.lib.KLog

private val TAG: String by lazy { KLog.makeLogTag(Context::class.java) }

/**
 * True only when the installed application's flags include the external-storage bit; a missing
 * applicationInfo or any exception gives false.
 */
val Context.isAppOnSdCard get() = try {
    packageManager.getPackageInfo(packageName, 0).applicationInfo?.let {
        (it.flags and ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE
    } ?: false
} catch (e: Exception) {
    KLog.warn(logTag, "Unable to determine if app is installed on SD card")
    false
}

@SuppressLint("Recycle")
fun Context.getThemeFloat(resId: Int): Float {
    // Reads index 0 of a one-attribute array, defaulting to 0f when the theme does not set it;
    // apply recycles the array after the value is read and still returns that value.
    val theme = obtainStyledAttributes(intArrayOf(resId))
    return theme.getFloat(0, 0f).apply {
        theme.recycle()
    }
}

@get:SuppressLint("PackageManagerGetSignatures")
val Context.launcherPackage: String? get() = try {
    // Resolves the activity that handles the home intent; null when none resolves or the lookup
    // throws.
    val intent = Intent(Intent.ACTION_MAIN)
    intent.addCategory(Intent.CATEGORY_HOME)
    intent.resolveActivity(packageManager)?.packageName
} catch (e: Exception) {
    KLog.warn(logTag, "Unable to get launcher package")
    null
}

/**
 * A null or 0 id falls back to textResValue, then to "": resolveText(0, "Hi") gives "Hi",
 * resolveText(null) gives "".
 */
fun Context.resolveText(@StringRes textResId: Int?, textResValue: CharSequence? = null): CharSequence =
    textResId?.let { it.takeIf { it != 0 } }?.let { getString(it) } ?: textResValue ?: ""

fun Context.hasPermission(permission: String) =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

val Context.isNetworkConnected: Boolean
    get() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Starts true, so both a missing active network and a NoSuchMethodError report connected;
        // only a present but disconnected network gives false.
        var active = true
        try {
            val activeNetwork = cm.activeNetworkInfo
            active = activeNetwork == null || activeNetwork.isConnected
        } catch (e: NoSuchMethodError) {
            KLog.error(cm.logTag, "Unable to check network state!")
        }

        return active
    }

/**
 * The active network, or null when there is none.
 */
fun Context.getNetworkInfo(): NetworkInfo? =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

/**
 * True only when a network is active and connected (unlike [isNetworkConnected]).
 */
@get:JvmName("hasNetworkAvailable")
val Context.isNetworkAvailable: Boolean
    get() = getNetworkInfo()?.isConnected == true

/**
 * Function form of the property above, for callers that need a method.
 */
fun Context.isNetworkAvailable(): Boolean = isNetworkAvailable

fun Context.isNetworkMetered(): Boolean =
    (getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).isActiveNetworkMetered

/**
 * True in the process the app's services run in: the one named by its first service, which is
 * the main process unless the manifest gives it another.
 */
fun Context.isServiceProcess(): Boolean {
    // Falls back to packageName when the package lookup fails or declares no services.
    val serviceProcess = try {
        packageManager.getPackageInfo(packageName, PackageManager.GET_SERVICES).services?.firstOrNull()?.processName
    } catch (e: PackageManager.NameNotFoundException) {
        null
    } ?: packageName
    val pid = android.os.Process.myPid()
    val current = (getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager)
        .runningAppProcesses?.firstOrNull { it.pid == pid }?.processName ?: packageName
    return current == serviceProcess
}

fun Context.isPackageInstalled(pkg: String): Boolean = try {
    // Only the thrown NameNotFoundException signals absence; the returned info is not used.
    packageManager.getPackageInfo(pkg, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

@JvmName("launcherPackageOf")
fun Context.getLauncherPackage(): String? = launcherPackage

fun Context.getVersionName(pkg: String): String? = try {
    // Can still be null for an installed package whose manifest sets no version name.
    packageManager.getPackageInfo(pkg, 0).versionName
} catch (e: PackageManager.NameNotFoundException) {
    null
}

/**
 * Last update time of the package in ms, 0 when it is not installed.
 */
fun Context.getPackageUpdateTime(pkg: String): Long = try {
    packageManager.getPackageInfo(pkg, 0).lastUpdateTime
} catch (e: PackageManager.NameNotFoundException) {
    0L
}

fun Context?.openUri(uri: String) {
    // A null context makes this a no-op.
    this?.startActivitySafely(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
}

@AnyRes
fun Context.resolveAttributeResourceId(@AttrRes attribute: Int): Int {
    // Stays 0 when the attribute does not resolve to a resource or resolution throws.
    var resourceId = 0
    try {
        val outValue = TypedValue()
        theme.resolveAttribute(attribute, outValue, true)
        resourceId = outValue.resourceId
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return resourceId
}

fun Context?.startActivitySafely(intent: Intent) {
    try {
        // An implicit intent (null package) also counts as foreign, so it gets
        // FLAG_ACTIVITY_NEW_TASK too.
        if (intent.`package` != this?.packageName) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        this?.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        KLog.error(TAG, "Unable to start activity", e)
        showToast(e.localizedMessage, duration = Toast.LENGTH_LONG)
    }
}

fun Activity.startActivityForAction(
    action: String,
    requestCode: Int? = null,
    transform: (Intent.() -> Unit)? = null
) {
    val intent = Intent(action)
    // The package is set before transform runs, so transform can override it.
    intent.`package` = packageName
    transform?.invoke(intent)
    if (requestCode != null) {
        startActivityForResult(intent, requestCode)
    } else {
        startActivitySafely(intent)
    }
}

fun Context?.showToast(text: String? = null, @StringRes textRes: Int = 0, duration: Int = Toast.LENGTH_SHORT) {
    if (this == null) return
    try {
        // A non-empty text wins; otherwise a non-zero textRes is loaded, else "": showToast(null,
        // R.string.x) shows that string.
        val textVal = if (text.isNullOrEmpty()) if (textRes != 0) getString(textRes) ?: "" else "" else text ?: ""
        // Posting to the main looper lets callers on any thread show the toast.
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(this, textVal, duration).show()
        }
    } catch (e: Exception) {
        KLog.warn(logTag, "Unable to show Toast", e)
    }
}
