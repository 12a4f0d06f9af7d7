/*
 * Turns notification and power broadcasts into RefreshEvents. Power connect or disconnect posts at
 * once with battery flags. A notification broadcast starts a background task that reads the
 * notification count. The task acts only when wake and notification wake are both enabled. It
 * posts a notification refresh only if the count rose above the last value seen and the lockscreen
 * context needs that update.
 */
package org.lansaza.lockscreen.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import org.lansaza.config.LockConfig;
import org.lansaza.lib.brokers.BrokerManager;
import org.lansaza.lib.brokers.BrokerType;
import org.lansaza.lib.brokers.NotificationBroker;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lockscreen.events.RefreshEvent;
import org.lansaza.lockscreen.LockscreenContext;

public class WakeReceiver extends BroadcastReceiver implements ReceiverRegistrar {
    private static final String TAG = KLog.tagFor(CarModeReceiver.class);

    /**
     * Shared by all instances and tasks and guarded by lock. It starts at -1, so the first enabled
     * count, even 0, counts as a rise.
     */
    private static int lastCount = -1;
    private static final Object lock = new Object();

    private static class NotificationCountTask extends AsyncTask<Void, Void, Void> {
        @SuppressLint("StaticFieldLeak")
        private final Context context;

        public NotificationCountTask(Context context) {
            this.context = context;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            NotificationBroker notificationBroker = (NotificationBroker) BrokerManager.getInstance(this.context).getService(BrokerType.NOTIFICATION);
            int count = notificationBroker.getNotificationCount(false);
            LockConfig config = LockConfig.Companion.getInstance(this.context);

            if (config.isWakeEnabled() && config.isNotificationWakeEnabled()) {
                // The lock makes the compare and store on lastCount one step when several tasks
                // overlap.
                synchronized (lock) {
                    // Refresh only when the notification count went up
                    if (count > lastCount
                            && LockscreenContext.getInstance(this.context)
                                    .needsUpdate(UpdateFlags.NOTIFICATIONS_FLAGS)) {


                        KustomEventBusIndex.getInstance()
                                .post(new RefreshEvent.RefreshEventBuilder()
                                        .addTrigger(UpdateFlags.NOTIFICATIONS_FLAGS)
                                        .build());
                    }

                    // Stored whether or not a refresh was posted, so a drop from 5 to 3 lowers the
                    // baseline and a later rise to 4 posts again. While wake is disabled nothing
                    // is stored.
                    WakeReceiver.lastCount = count;
                }
            }

            return null;
        }
    }

    @Override
    public void register(@NonNull Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction("org.lansaza.action.NOTIFICATIONS");
        filter.addAction("android.intent.action.ACTION_POWER_CONNECTED");
        filter.addAction("android.intent.action.ACTION_POWER_DISCONNECTED");
        context.registerReceiver(this, filter);
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if ("org.lansaza.action.NOTIFICATIONS".equals(intent.getAction())) {
            // Counting runs on a background thread rather than in onReceive, which runs on the
            // main thread.
            new NotificationCountTask(context).execute();
        } else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())
                || Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())) {
            KustomEventBusIndex.getInstance()
                    .post(new RefreshEvent.RefreshEventBuilder()
                            .addTrigger(UpdateFlags.BATTERY_FLAGS)
                            .build());
        }
    }
}
