package org.lansaza.lib.utils

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.afollestad.materialdialogs.MaterialDialog
import org.lansaza.lib.permission.AppPermission

object PermissionUtils {

    /**
     * Shows the permission dialog
     */
    private fun showPermissionDialog(
        context: Context,
        permission: AppPermission,
        onPermissionDenied: (() -> Unit)? = null
    ) {
        // One button's lambda opens this app's settings and the other invokes onPermissionDenied,
        // if it is set. Cancel without a callback does nothing else.
        MaterialDialog.Builder(context)
            .title(org.lansaza.lockscreen.R.string.permission_required)
            .content(permission.getRequestMessage(context))
            .negativeText(android.R.string.cancel)
            .positiveText(org.lansaza.lockscreen.R.string.permission_manage)
            .onPositive { _, _ ->
                AppPermission.openAppSettings(context)
            }
            .onNegative { _, _ ->
                onPermissionDenied?.invoke()
            }
            .show()
    }

    /**
     * Request permission with callback when denied
     * 
     * @param activity The activity requesting the permission
     * @param permission The permission to request
     * @param requestId Custom request ID (optional)
     * @param onPermissionDenied Callback invoked when permission is denied
     */
    @JvmStatic
    @JvmOverloads
    fun requestPermissionWithCallback(
        activity: Activity,
        permission: AppPermission,
        requestId: Int? = null,
        onPermissionDenied: (() -> Unit)? = null
    ) {
        // When no requestId is given, the permission's API level is used as the request code. Two
        // permissions with the same level therefore share a code unless the caller supplies one.
        if (permission.shouldShowRationale(activity)) {
            permission.requestPermission(
                activity,
                requestId ?: permission.getApiLevel()
            )
        } else {
            // onPermissionDenied is passed only to this dialog path. The direct request above
            // never invokes it.
            showPermissionDialog(activity, permission, onPermissionDenied)
        }
    }

    /**
     * Requests the permission from a fragment with an optional custom request id
     */
    @JvmStatic
    @JvmOverloads
    fun requestPermissionFromFragmentWithId(
        fragment: Fragment,
        permission: AppPermission,
        requestId: Int? = null
    ) {
        // Both fragment lookups use !!, so this throws NullPointerException if either returns
        // null.
        if (permission.shouldShowRationale(fragment.activity!!)) {
            permission.requestPermissionFromFragment(
                fragment,
                requestId ?: permission.getApiLevel()
            )
        } else {
            // No denial callback is available on this path.
            showPermissionDialog(fragment.context!!, permission)
        }
    }

    /**
     * Shows a dialog explaining that the component is read-only
     */
    @JvmStatic
    fun showReadOnlyDialog(context: Context) {
        MaterialDialog.Builder(context)
            .title(org.lansaza.lockscreen.R.string.dialog_komponent_readonly_title)
            .content(org.lansaza.lockscreen.R.string.dialog_komponent_readonly_desc)
            .positiveText(android.R.string.ok)
            .show()
    }

    /**
     * Shows a dialog explaining that the export edit is read-only
     */
    @JvmStatic
    fun showExportReadOnlyDialog(context: Context) {
        MaterialDialog.Builder(context)
            .title(org.lansaza.lockscreen.R.string.dialog_warning_title)
            .content(org.lansaza.lockscreen.R.string.export_edit_readonly_export)
            .positiveText(android.R.string.ok)
            .show()
    }

    /**
     * Shows a dialog with the error message
     */
    fun showErrorDialog(context: Context, e: Throwable) {
        MaterialDialog.Builder(context)
            .title(org.lansaza.lockscreen.R.string.dialog_warning_title)
            .content(e.localizedMessage)
            .positiveText(android.R.string.ok)
            .show()
    }

    /**
     * Shows a warning dialog about editing a read-only export
     */
    fun showReadOnlyWarningDialog(context: Context) {
        MaterialDialog.Builder(context)
            .title(org.lansaza.lockscreen.R.string.dialog_warning_title)
            .content(org.lansaza.lockscreen.R.string.export_edit_readonly_warning)
            .positiveText(android.R.string.ok)
            .show()
    }
}
