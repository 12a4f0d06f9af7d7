/*
 * Turns call-state changes into event-bus posts from two sources. One is the phone-state broadcast
 * once register is called; the other is a PhoneStateListener attached in the constructor. Both
 * reduce to a state string passed to handlePhoneState, so one call change may be handled once per
 * source. Idle posts a DeviceStateEvent with unlocked set, and off-hook or ringing posts an
 * UnlockEvent with applySetting and phoneCall. stopListening detaches only the listener; the
 * broadcast registration is separate.
 */
package org.lansaza.lockscreen.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import androidx.annotation.NonNull;

import org.lansaza.lib.KLog;
import org.lansaza.lib.scheduler.KeepAliveJob;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lockscreen.events.DeviceStateEvent;
import org.lansaza.lockscreen.events.UnlockEvent;

public class PhoneReceiver extends BroadcastReceiver implements ReceiverRegistrar {
    private final static String TAG = KLog.tagFor(PhoneReceiver.class);

    /**
     * One listener instance is kept, so stopListening can pass the same object with LISTEN_NONE to
     * detach it.
     */
    private final PhoneStateCallback stateListener = new PhoneStateCallback();

    public PhoneReceiver(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any exception from the lookup or listen is logged and construction continues, which
        // leaves only the broadcast path.
        try {
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_CALL_STATE);
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to listen to phone state changes", e);

        }
    }

    /**
     * A static bridge that lets the inner listener reach the private handler.
     */
    static void dispatchState(PhoneReceiver phoneReceiver, String state) {
        phoneReceiver.handlePhoneState(state);
    }

    private void handlePhoneState(String state) {
        KLog.info(TAG, "Phone state changed to %s", state);
        // A null or unrecognised state posts nothing.
        if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            KustomEventBusIndex.getInstance().post(
                    new DeviceStateEvent.DeviceStateEventBuilder()
                            .setUnlocked()
                            .build());
        } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state) ||
                TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            KustomEventBusIndex.getInstance().post(
                    new UnlockEvent.UnlockEventBuilder()
                            .setApplySetting()
                            .setPhoneCall()
                            .build());
        }
    }

    @Override
    public void register(@NonNull Context context) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        context.registerReceiver(this, filter);
    }


    public void stopListening(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            telephonyManager.listen(stateListener, PhoneStateListener.LISTEN_NONE);
        } catch (Exception e) {
            KLog.warn(TAG, "Unable to listen to phone state changes", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(intent.getAction())) {
            String phoneState;
            Bundle extras = intent.getExtras();
            // Without extras nothing is handled, but the keep-alive job is still enqueued below.
            if (extras != null) {
                phoneState = extras.getString(TelephonyManager.EXTRA_STATE);
                handlePhoneState(phoneState);
            }
        }
        KeepAliveJob.enqueue(context);
    }

    private class PhoneStateCallback extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Maps the listener's int codes to the EXTRA_STATE strings the broadcast carries, so
            // both sources share one handler; other codes are ignored.
            switch (state) {
                case TelephonyManager.CALL_STATE_IDLE:
                    dispatchState(PhoneReceiver.this, TelephonyManager.EXTRA_STATE_IDLE);
                    return;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    dispatchState(PhoneReceiver.this, TelephonyManager.EXTRA_STATE_OFFHOOK);
                    return;
                case TelephonyManager.CALL_STATE_RINGING:
                    dispatchState(PhoneReceiver.this, TelephonyManager.EXTRA_STATE_RINGING);
                    return;
            }
        }
    }
}
