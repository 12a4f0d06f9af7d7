/*
 * Ties the lock screen to the service lifecycle. onCreate makes the lockscreen context, subscribes
 * to the event bus, registers four receivers and enters the foreground, and onDestroy undoes each
 * of these steps. Because the receivers are registered in onCreate and unregistered in onDestroy,
 * the two methods must change together. The screen receiver reports back through
 * onScreenStateChanged, and bus events drive locking, waking and the notification.
 */
package org.lansaza.lockscreen;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.lansaza.config.LockConfig;
import org.lansaza.config.NotificationSettings;
import org.lansaza.lib.BaseEventBusHost;
import org.lansaza.lib.KLog;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.annotation.Event;
import org.lansaza.lib.notify.NotificationPresenter;
import org.lansaza.lockscreen.events.DeviceStateEvent;
import org.lansaza.lockscreen.events.RefreshEvent;
import org.lansaza.lockscreen.events.UnlockEvent;
import org.lansaza.lockscreen.receivers.CarModeReceiver;
import org.lansaza.lockscreen.receivers.PhoneReceiver;
import org.lansaza.lockscreen.receivers.ScreenReceiver;
import org.lansaza.lockscreen.receivers.ScreenStateListener;
import org.lansaza.lockscreen.receivers.WakeReceiver;

/**
 * Keeps the lock screen while the lock is enabled: it registers the screen, phone, car mode and
 * wake receivers, puts KeyguardActivity up when the screen goes off (so it is there when the
 * screen comes back on), and keeps the lockscreen context's visibility in step with the screen.
 * It runs in the foreground under the preset notification when the notification settings ask for
 * it, and passes the lock screen's updates on to that notification.
 */
public class LockService extends Service implements ScreenStateListener, BaseEventBusHost.ExceptionEventSubscriber {
    private static final String TAG = KLog.tagFor(LockService.class);

    private ScreenReceiver screenReceiver;
    private PhoneReceiver phoneReceiver;
    private CarModeReceiver carModeReceiver;
    private WakeReceiver wakeReceiver;

    /**
     * Starts the service when the lock screen is enabled in the settings. Where battery
     * optimization holds background services back, it starts as a foreground service: onCreate
     * then enters the foreground under the preset notification (forced, as the presenter does in
     * that case).
     */
    public static void start(@NonNull Context context) {
        // When the lock is disabled nothing happens, and a service that is already running is not
        // stopped here.
        if (LockConfig.Companion.getInstance(context).isLockEnabled()) {
            Intent intent = new Intent(context, LockService.class);
            if (NotificationSettings.Companion.getInstance(context).isBatteryOptimizationRequired()) {
                // Since API 26, a service started this way must call startForeground within a few
                // seconds or the system raises an error; onCreate does this.
                ContextCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called for its side effect, so the lockscreen context exists before any event reaches
        // this service.
        LockscreenContext.getInstance(this);
        KustomEventBusIndex.getInstance().register(this);
        screenReceiver = new ScreenReceiver(this);
        phoneReceiver = new PhoneReceiver(this);
        carModeReceiver = new CarModeReceiver();
        wakeReceiver = new WakeReceiver();
        screenReceiver.register(this);
        phoneReceiver.register(this);
        carModeReceiver.register(this);
        wakeReceiver.register(this);
        // Enters the foreground with no update flags; later state updates arrive through onUpdate.
        NotificationPresenter.Companion.get(this).applyForegroundService(UpdateFlags.FLAG_UPDATE_NONE, this, true);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY makes the system recreate the service after killing it. The intent is never
        // read, so a null intent on restart does no harm.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // Unsubscribing first keeps handlers from running while the receivers are taken down.
        KustomEventBusIndex.getInstance().unregister(this);
        NotificationPresenter.Companion.get(this).setForeground(this, false, false);
        phoneReceiver.stopListening(this);
        // unregisterReceiver throws for a receiver that was never registered, so these calls must
        // match the registrations in onCreate.
        unregisterReceiver(screenReceiver);
        unregisterReceiver(phoneReceiver);
        unregisterReceiver(carModeReceiver);
        unregisterReceiver(wakeReceiver);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Not bindable; the service is only started.
        return null;
    }

    @Override
    public void onScreenStateChanged(boolean isScreenOn) {
        LockscreenContext.getInstance(this).setVisible(isScreenOn);
        if (isScreenOn) {
            // Restarts the overlay's refresh loop, which stops while the screen is off.
            KeyguardOverlayManager.getInstance(this).applyDefaultMode();
        } else {
            showLockscreen(false);
        }
    }

    private void showLockscreen(boolean screenOn) {
        KLog.info(TAG, "Locking, screen on: %s", screenOn);
        // NEW_TASK is required to start an activity from a service. SINGLE_TOP hands the intent to
        // a KeyguardActivity already on top instead of stacking a second one.
        startActivity(new Intent(this, KeyguardActivity.class)
                .putExtra(KeyguardActivity.SCREEN_ON_EXTRA, screenOn)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * Once unlocked the preset is no longer shown, so its brokers rest.
     */
    @Subscribe
    public void onUnlockRequest(UnlockEvent e) {
        LockscreenContext.getInstance(this).setVisible(false);
    }

    /**
     * Boot, the end of a call and leaving car mode all lock again.
     */
    @Subscribe
    public void onLockRequest(DeviceStateEvent e) {
        // The event says whether the screen is on, and the activity receives that in its extra.
        showLockscreen(e.getScreenOn());
    }

    /**
     * Applies the event's triggers and, while the screen is off, wakes it for a moment (the
     * lock screen shows dimmed until touched).
     */
    @Subscribe
    public void onScreenWakeRequest(RefreshEvent e) {
        // The triggers are applied whatever the screen state or the priority.
        LockscreenContext.getInstance(this).applyUpdateFlags(e.getTriggers().getFlags());
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Only priority 1 events wake the screen, and only while it is not interactive.
        if (e.getPriority() == 1 && pm != null && !pm.isInteractive()) {
            @SuppressWarnings("deprecation")
            PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                    | PowerManager.ACQUIRE_CAUSES_WAKEUP, "lockscreen:wake");
            // The timeout releases the lock by itself after 5000 ms, so no release call follows.
            wakeLock.acquire(5000);
        }
    }

    @Subscribe
    public void onLoadNotificationPresetEvent(LoadNotificationPresetEvent e) {
        NotificationPresenter.Companion.get(this).loadArchive(e.notificationId, e.archive);
    }

    /**
     * BACKGROUND mode delivers on a background thread when the event is posted from the main
     * thread, and on the posting thread otherwise, which keeps notification updates off the main
     * thread.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onUpdate(LockscreenContext.StateUpdateEvent e) {
        NotificationPresenter.Companion.get(this).applyForegroundService(e.getState(), this, false);
    }

    @Override
    @Subscribe
    public void onSubscriberExceptionEvent(@NonNull SubscriberExceptionEvent event) {
        // Failures in this service's handlers arrive as this event and are only logged.
        KLog.warn(TAG, "Event exception", event.throwable);
    }

    /**
     * Asks the service to load an archive into a preset notification.
     */
    @Event
    public static class LoadNotificationPresetEvent {
        /**
         * The service reads these fields directly. The package-private constructor means only code
         * in this package can create the event.
         */
        private final String archive;
        private final int notificationId;

        LoadNotificationPresetEvent(@Nullable String archive, int notificationId) {
            this.archive = archive;
            this.notificationId = notificationId;
        }
    }
}
