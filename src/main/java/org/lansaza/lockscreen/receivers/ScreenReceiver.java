/*
 * Reacts to screen on, screen off and a custom keep-alive action. Every delivery refreshes widgets
 * without forcing and enqueues the KeepAliveJob. Screen-off reports false to the listener.
 * Screen-on reports true unless WhitelistUtils finds a whitelisted package running. In that case
 * it posts an UnlockEvent with applySetting and phoneCall instead of notifying the listener.
 */
package org.lansaza.lockscreen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.annotation.NonNull;

import org.lansaza.lib.WidgetRefresher;
import org.lansaza.lib.KLog;
import org.lansaza.lib.scheduler.KeepAliveJob;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lib.utils.WhitelistUtils;
import org.lansaza.lockscreen.events.UnlockEvent;

public class ScreenReceiver extends BroadcastReceiver implements ReceiverRegistrar {
    private static final String TAG = KLog.tagFor(ScreenReceiver.class);
    private final ScreenStateListener screenListener;

    public ScreenReceiver(@NonNull ScreenStateListener listener) {
        this.screenListener = listener;
    }

    @Override
    public void register(@NonNull Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // This action matches no branch below, so it only triggers the widget refresh and the
        // keep-alive enqueue.
        filter.addAction("org.lansaza.lock.KEEP_ALIVE");
        // Priority 999 places this receiver ahead of lower-priority receivers when these actions
        // are delivered in order.
        filter.setPriority(999);
        context.registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        WidgetRefresher.Companion.refresh(context, false);
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            screenListener.onScreenStateChanged(false);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
            if (WhitelistUtils.isWhitelistedPackageRunning(context)) {
                KLog.info(TAG, "Whitelisted pkg running, ensuring screen is unloocked");
                KustomEventBusIndex.getInstance().post(new UnlockEvent.UnlockEventBuilder()
                        .setApplySetting()
                        .setPhoneCall()
                        .build());
            } else {
                screenListener.onScreenStateChanged(true);
            }
        }
        KeepAliveJob.enqueue(context);
    }
}
