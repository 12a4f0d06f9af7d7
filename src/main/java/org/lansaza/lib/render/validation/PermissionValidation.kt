/*
 * Turns one AppPermission into a requirement check that applies when a preset needs the permission
 * and not all of it is granted. Resolving chooses between an in-app permission request and the
 * system settings page.
 */
package org.lansaza.lib.render.validation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import resources.R
import org.lansaza.lib.permission.AppPermission
import org.lansaza.lib.render.Preset

internal class PermissionValidation(
    private val permission: AppPermission
) : RequirementCheck {

    override suspend fun resolve(activity: Activity): ValidationResult {
        // When the platform would show a rationale, the permission can still be requested in the
        // app; otherwise the user gets a message and an intent to this app's details screen in
        // system settings.
        return if (permission.shouldShowRationale(activity)) {
            ValidationResult.PermissionError(permission)
        } else {
            val msg = "You need to manually grant the permission: '${permission.getTitle(activity)}' in " +
                    "your Android " + "settings."
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.fromParts("package", activity.packageName, null)
            }
            ValidationResult.ActionError(msg,intent)
        }
    }

    override fun getIconRes(context: Context): Int = permission.iconRes
    override fun getTitle(context: Context): String = context.getString(R.string.permission_required) + ": " + permission.getTitle(context)
    override suspend fun isActionRequired(context: Context, preset: Preset): Boolean =
        permission.isRequiredFor(preset) && !permission.isAllGranted(context)
}
