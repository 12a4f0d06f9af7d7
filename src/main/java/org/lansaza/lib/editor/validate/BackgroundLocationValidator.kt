/*
 * Gates presets that need background location access. It reports whether that permission is
 * missing, requests it, and turns the permission result into update flags. requestAccess passes
 * the code from getRequestCode. onResult acts only on a result whose data names this permission.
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

class BackgroundLocationValidator(context: Context) : IconTitleData(
    context,
    AppPermission.BACKGROUND_LOCATION.getTitle(context),
    AppPermission.BACKGROUND_LOCATION.getRequestMessage(context),
    AppPermission.BACKGROUND_LOCATION.icon
) {

    private val permission = AppPermission.BACKGROUND_LOCATION

    override fun isGranted(context: Context): Boolean {
        return permission.isAllGranted(context)
    }

    override fun getRequestCode(): Int {
        // The request code is the permission's apiLevel value, and requestAccess passes it along
        // with the request.
        return permission.apiLevel
    }

    /**
     * Only a String naming this permission is handled. On grant it returns the permission's
     * category flags after sending a refresh broadcast with them. A denial is only logged, and
     * every other case returns FLAG_UPDATE_NONE.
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
        // Needed only when the preset uses the permission and it is not yet granted.
        return permission.isRequiredFor(preset) && !permission.isAllGranted(activity)
    }

    /**
     * The request is sent with the same code that getRequestCode returns.
     */
    override fun requestAccess(activity: Activity) {
        PermissionUtils.requestPermissionWithCallback(
            activity,
            permission,
            requestCode
        )
    }

    companion object {
        private val logTag = KLog.makeLogTag(BackgroundLocationValidator::class.java)
    }
}
