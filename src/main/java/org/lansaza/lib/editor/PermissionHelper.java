/*
 * Turns a granted runtime permission into a content refresh. handlePermissionResult drops denied
 * results, then checks the permission name against each known AppPermission and posts that entry's
 * category flags to the shared ContentUpdater, so content depending on it is updated.
 */
package org.lansaza.lib.editor;

import android.content.Context;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.permission.AppPermission;

/**
 * Hands a permission the user just granted to the preset: what reads that permission's data is
 * updated at once.
 */
public class PermissionHelper {

    private static final AppPermission[] PERMISSIONS = {
            AppPermission.STORAGE, AppPermission.LOCATION, AppPermission.BACKGROUND_LOCATION,
            AppPermission.CALENDAR, AppPermission.BLUETOOTH, AppPermission.UNREAD_MAIL,
            AppPermission.PHONE_STATE, AppPermission.PHONE, AppPermission.FINGERPRINT,
            AppPermission.USAGE_STATS, AppPermission.RECORD_AUDIO
    };

    private final Context context;

    PermissionHelper(@NonNull Context context) {
        // Keeps the application context so the helper does not hold on to an activity.
        this.context = context.getApplicationContext();
    }

    public void handlePermissionResult(int requestCode, int grantResult, String permission) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // There is no break: every entry whose matchesPermission accepts the name posts its own
        // flags.
        for (AppPermission appPermission : PERMISSIONS) {
            if (appPermission.matchesPermission(permission)) {
                ContentUpdater.getInstance().postFlags(appPermission.getCategory(context));
            }
        }
    }
}
