/*
 * Gates presets that need location access. It reports whether the location permission is missing,
 * requests it with the code from getRequestCode, and converts the permission result into update
 * flags.
 */
package org.lansaza.lib.editor.validate

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.KLog
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.permission.AppPermission
import org.lansaza.lib.render.Preset
import org.lansaza.lib.utils.PermissionUtils

class LocationValidator(context: Context) : IconTitleData(
    context,
    AppPermission.LOCATION.getTitle(context),
    AppPermission.LOCATION.getRequestMessage(context),
    AppPermission.LOCATION.icon
) {
    private val permission = AppPermission.LOCATION

    override fun isGranted(context: Context): Boolean {
        return permission.isAllGranted(context)
    }

    override fun getRequestCode(): Int {
        // The permission's apiLevel serves as the request code that requestAccess sends.
        return permission.apiLevel
    }

    /**
     * The result counts only when data is a String naming this permission. A grant broadcasts a
     * refresh with the permission's category and returns that category. A denial is logged, and
     * FLAG_UPDATE_NONE is returned in every other case.
     */
    override fun onResult(context: Context, resultCode: Int, data: Any): UpdateFlags {
        if (data is String && permission.matchesPermission(data)) {
            if (resultCode == PackageManager.PERMISSION_GRANTED) {
                return permission.getCategory(context).apply {
                    KAppUtils.sendRefreshBroadcast(context, logTag, this)
                }
            } else {
                KLog.warn(
                    logTag,
                    "Denied access to permission: " + permission.getTitle(context)
                )
            }
        }
        return UpdateFlags.FLAG_UPDATE_NONE
    }

    override fun isNeededFor(activity: Activity, preset: Preset, saving: Boolean): Boolean {
        // Needed only when the preset uses location and the permission is not yet granted.
        return permission.isRequiredFor(preset) && !isGranted(activity)
    }

    /**
     * The request uses the code from getRequestCode, so onResult can be matched to it.
     */
    override fun requestAccess(activity: Activity) {
        PermissionUtils.requestPermissionWithCallback(
            activity,
            permission,
            requestCode
        )
    }

    companion object {
        private val logTag = KLog.makeLogTag(LocationValidator::class.java)
    }
}
