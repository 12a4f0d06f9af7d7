/*
 * The check, request and result steps of IconTitleData, done for the system's notification
 * listener access. The request opens the listener settings screen with a plain startActivity, so
 * the screen sends no result back.
 */
package org.lansaza.lib.editor.validate

import android.app.Activity
import android.content.Context
import androidx.core.app.NotificationManagerCompat
import org.lansaza.lib.R
import org.lansaza.lib.UpdateFlags
import org.lansaza.lib.render.Preset
import org.lansaza.lib.utils.NotificationUtils

/**
 * Validator for the notification access that a preset reading notifications or music needs: the
 * app's notification listener, enabled in the system's settings.
 */
class NotificationAccessValidator(context: Context) : IconTitleData(
    context,
    R.string.editor_requirement_notification_access,
    R.string.editor_requirement_notification_access_desc,
    R.drawable.ic_notification_access
) {

    /**
     * Only this app's own package counts; access granted to any other listener does not satisfy
     * the check.
     */
    override fun isGranted(context: Context): Boolean =
        NotificationManagerCompat.getEnabledListenerPackages(context).contains(context.packageName)

    /**
     * Always 0, because requestAccess uses startActivity rather than startActivityForResult, so no
     * answer is matched against this code.
     */
    override fun getRequestCode(): Int = 0

    /**
     * resultCode and data are ignored: both notification and music state are refreshed whatever
     * the user chose.
     */
    override fun onResult(context: Context, resultCode: Int, data: Any?): UpdateFlags =
        UpdateFlags(UpdateFlags.NOTIFICATIONS or UpdateFlags.MUSIC_STATUS)

    /**
     * Either flag alone makes it needed; saving plays no part in the decision.
     */
    override fun isNeededFor(activity: Activity, preset: Preset, saving: Boolean): Boolean =
        preset.getUpdateFlags().hasFlags(UpdateFlags.NOTIFICATIONS) || preset.getUpdateFlags().hasFlags(UpdateFlags.MUSIC_STATUS)

    override fun requestAccess(activity: Activity) {
        activity.startActivity(NotificationUtils.getNotificationListenerSettingsIntent())
    }
}
