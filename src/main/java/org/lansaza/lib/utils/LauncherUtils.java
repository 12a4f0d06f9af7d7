/*
 * Starts activities from services by sending a PendingIntent, with a direct start as the fallback,
 * and resets the launcher's app-switch delay the same way.
 */
package org.lansaza.lib.utils;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.lansaza.lib.KLog;

/**
 * Starts activities from the app's services. Activities started through a pending intent are not
 * held back by the delay Android puts on app switches after the home button is pressed.
 */
public class LauncherUtils {

    private static final String TAG = KLog.tagFor(LauncherUtils.class);

    private LauncherUtils() {
    }

    /**
     * The NEW_TASK flag is added to the caller's own intent, because a service has no task to
     * start into.
     */
    public static void startActivityFromService(Context context, Intent intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for intents that
            // filter-equal each other and replaces its extras with these.
            PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE).send();
        } catch (PendingIntent.CanceledException e) {
            // A direct start still works but is subject to the delay.
            KLog.warn(TAG, "Unable to send pending intent, starting activity", e);
            context.startActivity(intent);
        }
    }

    /**
     * Ends the app switch delay by starting the launcher (already in front) through a pending
     * intent
     */
    public static void resetLauncherDelay(Context context) {
        Intent home = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_HOME)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            PendingIntent.getActivity(context, 0, home, PendingIntent.FLAG_IMMUTABLE).send();
        } catch (PendingIntent.CanceledException e) {
            // A failure is only logged, and the delay stays.
            KLog.warn(TAG, "Unable to reset launcher delay", e);
        }
    }
}
