/*
 * Keeps a static snapshot of the active status-bar notifications. setNotifications replaces the
 * whole snapshot, and index-based getters read from it. Callers choose between ongoing and other
 * notifications. Each getter rebuilds that filtered list from the current array and then picks by
 * position, so an index refers to the snapshot at call time and can shift after an update. An
 * out-of-range index gives a neutral result: an empty string, zero or null. The stored application
 * context serves the package lookups, so before the first setNotifications call, getAppLabel and
 * getPackageVersion return only their fallbacks.
 */
package org.lansaza.lib.music;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * The notifications the listener service sees. One is picked by its index among the ongoing
 * notifications or among the others.
 */
public class NotificationInfo {

    /**
     * Volatile, so an array set on one thread is seen by readers on another. Here the array is
     * replaced whole and never modified in place.
     */
    private static volatile StatusBarNotification[] sNotifications = new StatusBarNotification[0];
    /**
     * Holds the application context rather than the caller's, so keeping it in a static field does
     * not hold a service or activity alive.
     */
    private static Context sContext;

    private NotificationInfo() {
    }

    /**
     * Package-private, so only code in this package updates the snapshot. A null array becomes an
     * empty one, so the loops need no null check.
     */
    static void setNotifications(Context context, @Nullable StatusBarNotification[] notifications) {
        sContext = context.getApplicationContext();
        sNotifications = notifications != null ? notifications : new StatusBarNotification[0];
    }

    public static StatusBarNotification[] getNotifications() {
        return sNotifications;
    }

    /**
     * Keeps the snapshot's order. For example, with ongoing A, then B, then ongoing C, ongoing
     * index 1 is C and other index 0 is B.
     */
    private static List<StatusBarNotification> list(boolean ongoing) {
        List<StatusBarNotification> list = new ArrayList<>();
        for (StatusBarNotification sbn : sNotifications) {
            if (sbn.isOngoing() == ongoing) {
                list.add(sbn);
            }
        }
        return list;
    }

    @Nullable
    private static StatusBarNotification get(int index, boolean ongoing) {
        List<StatusBarNotification> list = list(ongoing);
        // A negative or too-large index gives null instead of throwing.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    @Nullable
    private static Notification notification(int index, boolean ongoing) {
        StatusBarNotification sbn = get(index, ongoing);
        return sbn != null ? sbn.getNotification() : null;
    }

    /**
     * A missing notification and a missing extra both read as an empty string.
     */
    private static String extra(int index, boolean ongoing, String key) {
        Notification n = notification(index, ongoing);
        CharSequence value = n != null ? n.extras.getCharSequence(key) : null;
        return value != null ? value.toString() : "";
    }

    public static int getNotificationCount(boolean ongoing) {
        return list(ongoing).size();
    }

    /**
     * Counts ongoing and other notifications together. A null packageName matches nothing and
     * gives zero.
     */
    public static int getAppNotificationCount(String packageName) {
        int count = 0;
        for (StatusBarNotification sbn : sNotifications) {
            if (sbn.getPackageName().equals(packageName)) {
                count++;
            }
        }
        return count;
    }

    public static String getNotificationPackage(int index, boolean ongoing) {
        StatusBarNotification sbn = get(index, ongoing);
        return sbn != null ? sbn.getPackageName() : "";
    }

    public static String getNotificationTag(int index, boolean ongoing) {
        StatusBarNotification sbn = get(index, ongoing);
        // A notification without a tag gives an empty string, the same result as a bad index.
        return sbn != null && sbn.getTag() != null ? sbn.getTag() : "";
    }

    public static String getNotificationChannel(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        return n != null && n.getChannelId() != null ? n.getChannelId() : "";
    }

    public static long getNotificationTime(int index, boolean ongoing) {
        StatusBarNotification sbn = get(index, ongoing);
        return sbn != null ? sbn.getPostTime() : 0;
    }

    public static int getNotificationFlags(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        return n != null ? n.flags : 0;
    }

    public static int getNotificationColor(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        return n != null ? n.color : 0;
    }

    public static int getNotificationPriority(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        return n != null ? n.priority : 0;
    }

    public static String getNotificationTitle(int index, boolean ongoing) {
        return extra(index, ongoing, Notification.EXTRA_TITLE);
    }

    public static String getNotificationText(int index, boolean ongoing) {
        // Prefers the expanded big text. Only an empty or missing big text falls back to
        // EXTRA_TEXT.
        String big = extra(index, ongoing, Notification.EXTRA_BIG_TEXT);
        return big.isEmpty() ? extra(index, ongoing, Notification.EXTRA_TEXT) : big;
    }

    public static String getNotificationSubText(int index, boolean ongoing) {
        return extra(index, ongoing, Notification.EXTRA_SUB_TEXT);
    }

    public static Icon getNotificationSmallIcon(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        return n != null ? n.getSmallIcon() : null;
    }

    public static int getNotificationIconId(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        return n != null ? n.icon : 0;
    }

    public static Icon getNotificationLargeIcon(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        return n != null ? n.getLargeIcon() : null;
    }

    /**
     * @return the notification's big picture, else its large icon as a bitmap
     */
    public static Bitmap getNotificationBitmap(Context context, int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        if (n == null) {
            return null;
        }
        Bundle extras = n.extras;
        // EXTRA_PICTURE is tried first. The large icon is used only if it loads as a
        // BitmapDrawable, so other drawable types give null.
        Bitmap picture = extras.getParcelable(Notification.EXTRA_PICTURE);
        if (picture == null && n.getLargeIcon() != null) {
            android.graphics.drawable.Drawable d = n.getLargeIcon().loadDrawable(context);
            if (d instanceof android.graphics.drawable.BitmapDrawable) {
                picture = ((android.graphics.drawable.BitmapDrawable) d).getBitmap();
            }
        }
        return picture;
    }

    public static PendingIntent getNotificationContentIntent(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        return n != null ? n.contentIntent : null;
    }

    /**
     * @return the intent that opens the notification full screen, else its content intent
     */
    public static PendingIntent getNotificationIntent(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        // The full-screen intent wins when present. Otherwise the content intent is returned, and
        // that can be null too.
        return n == null ? null : n.fullScreenIntent != null ? n.fullScreenIntent : n.contentIntent;
    }

    public static PendingIntent getNotificationDeleteIntent(int index, boolean ongoing) {
        Notification n = notification(index, ongoing);
        return n != null ? n.deleteIntent : null;
    }

    public static String getAppLabel(String packageName) {
        try {
            PackageManager pm = sContext.getPackageManager();
            // Any failed lookup, including a package that is not installed, returns the package
            // name itself.
            return pm.getApplicationLabel(pm.getApplicationInfo(packageName, 0)).toString();
        } catch (Exception e) {
            return packageName;
        }
    }

    public static String getPackageVersion(String packageName) {
        try {
            // A null versionName becomes "null" through String.valueOf, while a failed lookup
            // gives "0".
            return String.valueOf(sContext.getPackageManager().getPackageInfo(packageName, 0).versionName);
        } catch (Exception e) {
            return "0";
        }
    }
}
