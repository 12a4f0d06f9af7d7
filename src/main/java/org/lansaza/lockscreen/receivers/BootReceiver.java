/*
 * When boot completes, forces a widget refresh and posts a DeviceStateEvent with only screenOn
 * true. Every delivery then enqueues the KeepAliveJob.
 */
package org.lansaza.lockscreen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.lansaza.lib.WidgetRefresher;
import org.lansaza.lib.KLog;
import org.lansaza.lib.scheduler.KeepAliveJob;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lockscreen.events.DeviceStateEvent;

public class BootReceiver extends BroadcastReceiver {
    private final static String TAG = KLog.tagFor(BootReceiver.class);

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            WidgetRefresher.Companion.refresh(context, true);
            KustomEventBusIndex.getInstance().post(
                    new DeviceStateEvent.DeviceStateEventBuilder()
                            .setScreenOn(true)
                            .build());
        }
        // This call sits outside the action check, so the job is enqueued for any broadcast this
        // receiver gets.
        KeepAliveJob.enqueue(context);
    }
}
