/*
 * Maps car-mode broadcasts onto the event bus. Entering car mode posts an UnlockEvent with
 * applySetting set, and leaving posts a DeviceStateEvent whose only set flag is charging. register
 * subscribes this receiver at runtime to both actions. Every delivery, matched or not, enqueues
 * the KeepAliveJob.
 */
package org.lansaza.lockscreen.receivers;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import org.lansaza.lib.KLog;
import org.lansaza.lib.scheduler.KeepAliveJob;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lockscreen.events.DeviceStateEvent;
import org.lansaza.lockscreen.events.UnlockEvent;

public class CarModeReceiver extends BroadcastReceiver implements ReceiverRegistrar {
    private static final String TAG = KLog.tagFor(CarModeReceiver.class);

    @Override
    public void register(@NonNull Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UiModeManager.ACTION_ENTER_CAR_MODE);
        filter.addAction(UiModeManager.ACTION_EXIT_CAR_MODE);
        // Registered at runtime, so the two actions reach this receiver only while that
        // registration stands.
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (UiModeManager.ACTION_ENTER_CAR_MODE.equals(intent.getAction())) {
            KustomEventBusIndex.getInstance().post(new UnlockEvent.UnlockEventBuilder()
                    .setApplySetting()
                    .build());
        } else if (UiModeManager.ACTION_EXIT_CAR_MODE.equals(intent.getAction())) {
            KustomEventBusIndex.getInstance().post(new DeviceStateEvent.DeviceStateEventBuilder()
                    .setCharging()
                    .build());
        }
        KeepAliveJob.enqueue(context);
    }

}
