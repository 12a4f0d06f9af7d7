package org.lansaza.config

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.annotation.StringRes
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import org.lansaza.lib.KLog
import org.lansaza.lib.extensions.launchIntent
import org.lansaza.lib.extensions.logTag

/**
 * Represents a Permission Request to be displayed
 */
class PermissionRequest(
    /**
     * Request code identifier for when requesting the permissions
     */
    private val requestId: Int,


    /**
     * List of permission identifiers for this permission request
     */
    permissionIds: Array<String>,
    @param:StringRes
    val nameResId: Int,
    @param:StringRes
    val rationaleResId: Int
) {

    private val permissionIds: Array<String> = permissionIds

    /**
     * Check if the permissions can still be requested, either because they were never
     * requested before or because a rationale should be shown
     * @param activity the activity to check against
     * @return true if the permissions can be requested
     */
    private fun shouldShowRationale(activity: Activity?): Boolean {
        // With no activity there is nothing to ask through, so this is treated the same as "cannot
        // request".
        if (activity == null) {
            return false
        }

        // The first-request check is needed because the system rationale flag is also false before
        // the first ask. It is false again after a permanent denial. One qualifying permission is
        // enough to request the whole set.
        return permissionIds.any {
            PermissionRequests.isFirstRequest(activity, it) || ActivityCompat.shouldShowRequestPermissionRationale(activity, it)
        }
    }

    /**
     * Opens the app-settings window for a permission rationale
     * @param context the context to open the settings from
     */
    private fun openAppSettings(context: Context) {
        val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
        // The "package" URI points the details screen at this app's own settings page.
        intent.data = Uri.fromParts("package", context.packageName, null)
        context.launchIntent(intent)
    }

    /**
     * Check if all the permission for this request are granted
     * @param context The context to use for checking the permissions
     * @return true if all permissions are granted
     */
    fun hasAllPermissions(context: Context): Boolean {
        // An empty permission list counts as fully granted.
        permissionIds.forEach {
            if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    /**
     * Request the current permission. If no more requests are allowed, and there's not rationale, a
     * settings window will be opened
     * @param activity the activity on which to request the permission
     * @param onAlwaysDenied called if the permission is always denied
     */
    fun requestPermission(activity: Activity, onAlwaysDenied: () -> Unit = { openAppSettings(activity) }) {
        KLog.info(logTag(this), "Requesting permission: %s", this)
        // Permissions are marked as requested only after the system request. Later calls then rely
        // on the system rationale flag, and once that flag is false the settings fallback runs.
        if (shouldShowRationale(activity)) {
            ActivityCompat.requestPermissions(activity, permissionIds, requestId)
            permissionIds.forEach {
                PermissionRequests.markRequested(activity, it)
            }
        } else {
            onAlwaysDenied()
        }
    }

    override fun toString(): String {
        // Used by the log line in requestPermission, e.g. "android.permission.READ_CALENDAR".
        return permissionIds.joinToString(", ")
    }
}
