package org.lansaza.lib.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationManagerCompat;

public class NotificationUtils {

    public static Intent getNotificationListenerSettingsIntent() {
        return new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
    }

    /**
     * Checks the notification importance for the given channel
     *
     * @param context   the context
     * @param channelId optional channel id to check
     * @return true if notifications are enabled and the given channel is not blocked,
     * false otherwise (also when no channel id is given)
     */
    @RequiresApi(Build.VERSION_CODES.O)
    public static boolean isNotificationChannelEnabled(Context context, @Nullable String channelId) {
        // Notifications are disabled for the whole app
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) {
            return false;
        }
        if (!TextUtils.isEmpty(channelId)) {
            // If a channel id was given, check for importance
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel channel = manager.getNotificationChannel(channelId);
            // A channel id that does not exist counts as enabled. Only IMPORTANCE_NONE counts as
            // blocked.
            return channel == null || channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
        } else {
            return false;
        }
    }

    public static boolean isNotificationListenerEnabled(Context context) {
        String pkgName = context.getPackageName();
        // The setting value is checked with a plain substring match on the package name. An absent
        // (null) setting means disabled.
        String flat = Settings.Secure.getString(context.getContentResolver(),
                "enabled_notification_listeners");
        return flat != null && flat.contains(pkgName);

    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static void openAppNotificationSettings(Context context) {
        // NEW_TASK allows starting from a context that is not an Activity.
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName()));
    }
}
