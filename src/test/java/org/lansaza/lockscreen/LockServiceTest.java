/*
 * Walks the lockscreen from start to unlock. The test enables the lock, starts LockService and
 * waits on the event bus for the preset it loads, then sends screen off so that KeyguardActivity
 * starts. The PresetLoaded subscriber and its latch carry that preset from the loading thread to
 * the test. The same preset's root layer view must be the one the overlay hosts. The unlock must
 * then finish the activity and detach the overlay.
 */
package org.lansaza.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.config.LockConfig;
import org.lansaza.lib.BaseEventBusHost;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lib.render.Preset;
import org.lansaza.lockscreen.events.PresetEvent;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

    /** Waits for the preset the lockscreen context loads in the background. */
    public static class PresetLoaded implements BaseEventBusHost.ExceptionEventSubscriber {
        public final CountDownLatch latch = new CountDownLatch(1);
        /**
         * volatile because onPreset may run on another thread than the test, which reads the field
         * after the latch opens. The latch counts only one, so later events just overwrite preset.
         */
        volatile Preset preset;

        @Subscribe
        public void onPreset(PresetEvent e) {
            preset = e.getPreset();
            latch.countDown();
        }

        @Override
        @Subscribe
        public void onSubscriberExceptionEvent(SubscriberExceptionEvent e) {
        }
    }

    @Test
    public void screenOffLocksWithThePresetAndUnlockFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LockConfig.Companion.getInstance(app).setLockEnabled(true);
        PresetLoaded loaded = new PresetLoaded();
        // Registered before the service starts, so a preset posted early can't be missed.
        KustomEventBusIndex.getInstance().register(loaded);

        // As the app's start does once the lock is enabled.
        LockService.start(app);
        Intent service;
        // Other services may be queued alongside it. The loop skips them until LockService's
        // intent turns up, and fails once the queue is empty.
        do {
            service = shadowOf(app).getNextStartedService();
            assertNotNull("lock service started", service);
        } while (!LockService.class.getName().equals(service.getComponent().getClassName()));
        // Robolectric doesn't run a started service by itself; this creates it and delivers one
        // start command with flags 0 and start id 1.
        LockService lockService = Robolectric.buildService(LockService.class, service).create().startCommand(0, 1).get();
        assertTrue("preset loaded", loaded.latch.await(20, TimeUnit.SECONDS));
        // The service runs in the foreground under the preset notification (its courtesy form
        // until a notification preset is saved).
        for (int i = 0; i < 100 && shadowOf(lockService).getLastForegroundNotification() == null; i++) {
            Thread.sleep(50);
        }
        assertEquals(1, shadowOf(lockService).getLastForegroundNotificationId());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // Draining the main looper lets the screen-off receiver run and queue the activity start
        // read next.
        shadowOf(Looper.getMainLooper()).idle();
        Intent lock = shadowOf(app).getNextStartedActivity();
        assertNotNull("screen off starts the lock screen", lock);
        assertEquals(KeyguardActivity.class.getName(), lock.getComponent().getClassName());

        // A secure device whose keyguard is up: the lock screen shows its overlay itself.
        KeyguardManager km = (KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE);
        // The keyguard is set secure and locked before the activity is set up, so the activity
        // starts in that state.
        shadowOf(km).setIsDeviceSecure(true);
        shadowOf(km).setIsKeyguardSecure(true);
        shadowOf(km).setIsDeviceLocked(true);
        ActivityController<KeyguardActivity> controller = Robolectric.buildActivity(KeyguardActivity.class, lock).setup();
        KeyguardActivity activity = controller.get();
        shadowOf(Looper.getMainLooper()).idle();

        KeyguardOverlayView overlay = KeyguardOverlayView.getInstance(activity, activity);
        // The overlay must sit in the activity's lock_container, with the preset's root layer view
        // as its first child and a non-zero laid-out size.
        assertSame(activity.findViewById(R.id.lock_container), overlay.getParent());
        View root = overlay.getChildAt(0);
        assertSame(loaded.preset.getRootLayer().getLayerView(), root);
        assertTrue("root module laid out", root.getWidth() > 0 && root.getHeight() > 0);

        // A press on the lock screen is taken by the overlay, so its moves and release follow.
        float x = overlay.getWidth() / 2f, y = overlay.getHeight() / 2f;
        // Both events are at the overlay's centre, with event times 0 and 50; dispatchTouchEvent
        // returns true only when the press was consumed.
        assertTrue("the overlay takes a press",
                activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0)));
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0)));
        shadowOf(Looper.getMainLooper()).idle();

        // Drives a successful unlock directly; after the looper drains, the activity must be
        // finishing and the overlay detached.
        activity.onAuthSucceeded();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertNull("overlay taken down", overlay.getParent());
    }
}
