/*
 * Hosts the lock screen on top of the system keyguard. On resume it finishes at once if a secure
 * device is already unlocked. Otherwise it shows the shared KeyguardOverlayView in its own
 * container, or, below API 23 or without a secure lock, hands the overlay to
 * KeyguardOverlayManager. Event-bus events set screen brightness and trigger unlocking. An
 * UnlockEvent delays finishUnlock by the event's resolved setting, and the overlay reports the end
 * of its fade through onEnabledChanged. Fingerprint listening is restarted after most state
 * changes and retried every 5000 ms while it fails to start.
 */
package org.lansaza.lockscreen;

import android.annotation.TargetApi;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.lansaza.lib.BaseEventBusHost;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lib.utils.DebugInfoProvider;
import org.lansaza.lockscreen.events.ActiveStateEvent;
import org.lansaza.lockscreen.events.RefreshEvent;
import org.lansaza.lockscreen.events.UnlockEvent;
import org.lansaza.lockscreen.huawei.R;

public class KeyguardActivity extends AppCompatActivity implements View.OnSystemUiVisibilityChangeListener, BaseEventBusHost.ExceptionEventSubscriber, FingerprintAuthenticator.FingerprintAuthListener, EnabledChangeListener {
    public static final String SCREEN_ON_EXTRA = "org.lansaza.extra.keyguard.SCREEN_ON";

    private static final String TAG = KLog.tagFor(KeyguardActivity.class);
    private static final int REQUEST_CODE = 1799;
    /**
     * Carries fingerprint retries and delayed unlocks; onDestroy clears every pending callback on
     * it.
     */
    private final Handler handler = new Handler();
    private FrameLayout lockContainer;
    /**
     * Whether the overlay view currently sits in lockContainer; only setOverlayActive changes it.
     */
    private boolean overlayAttached = false;
    /**
     * Width and height of -1 (MATCH_PARENT) make the overlay fill the container.
     */
    private final FrameLayout.LayoutParams overlayLayoutParams = new FrameLayout.LayoutParams(-1, -1);
    /**
     * Stays null below API 23, so each fingerprint call is guarded by a null check.
     */
    private FingerprintAuthenticator fingerprintAuth;

    @TargetApi(23)
    private void listenForFingerprint() {
        if (fingerprintAuth != null) {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km == null || km.isDeviceLocked()) {
                fingerprintAuth.cancelAuthentication();
                return;
            }
            int status = fingerprintAuth.startAuthentication(this);
            if (status != 0) {
                handler.postDelayed(() -> listenForFingerprint(), 5000);
            } else {
                KLog.info(TAG, "Listening for fingerprint");
            }
        }
    }

    /**
     * Without force, only a non-secure keyguard is dismissed; force skips that check, as car-mode
     * unlocks and a finished fade do. API 26 and up uses requestDismissKeyguard. Older versions
     * disable the keyguard through a KeyguardLock and also set FLAG_DISMISS_KEYGUARD, even if
     * disableKeyguard threw.
     */
    private void dismissKeyguard(boolean force) {
        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
        if (km != null && (force || !KeyguardHelper.isKeyguardSecure(km))) {
            if (KAppUtils.isSdkAtLeast(26)) {
                km.requestDismissKeyguard(this, null);
            } else {
                try {
                    KeyguardManager.KeyguardLock kl = km.newKeyguardLock("KLCK");
                    kl.disableKeyguard();
                } catch (SecurityException se) {
                    KLog.warn(TAG, "Unable to request keyguard dismiss");
                }
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
            }
        }
    }

    /**
     * The view is a process-wide singleton, and each call points its dismiss callback back at this
     * activity.
     */
    private KeyguardOverlayView getOverlayView() {
        return KeyguardOverlayView.getInstance(this, this);
    }

    @Override
    public void onBackPressed() {
        // Back is disabled
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.klck_lock_screen);
        lockContainer = findViewById(R.id.lock_container);
        // Fullscreen
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
        // Registration is paired with the unregister in onDestroy.
        KustomEventBusIndex.getInstance().register(this);
        if (KAppUtils.isSdkAtLeast(23)) {
            fingerprintAuth = new FingerprintAuthenticator(this, this);
        }
        // handleIntent does not read the intent; it only tries a non-forced keyguard dismiss.
        handleIntent(getIntent());
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        KustomEventBusIndex.getInstance().unregister(this);
        super.onDestroy();
    }
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Frees the sensor while paused; onResume restarts it through checkLockState.
        if (fingerprintAuth != null) {
            fingerprintAuth.cancelAuthentication();
        }
    }
    @Override
    protected void onResume() {
        super.onResume();
        // Any value other than 1 restores normal brightness.
        setScreenBrightness(0);
        checkLockState();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onScreenWakeRequest(RefreshEvent e) {
        // Priority 1 dims the screen almost to off. The overlay posts priority 0 on unlock, which
        // restores brightness.
        setScreenBrightness(e.getPriority());
        listenForFingerprint();
    }

    @Override
    @Subscribe
    public final void onSubscriberExceptionEvent(@NonNull SubscriberExceptionEvent exception) {
        DebugInfoProvider.INSTANCE.reportException(this, exception.throwable);
    }
    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        // When bit 1024 is clear in the reported visibility, the bars are hidden again at once
        // with plain immersive flags, then 100 ms later with sticky flags.
        if ((visibility & 1024) == 0) {
            setSystemUiFlags(false);
            getWindow().getDecorView().postDelayed(() -> { restoreSystemUi(); } , 100);
        }
        listenForFingerprint();
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return getOverlayView().onTouchEvent(event);
    }
    @Subscribe
    public void onUnlockRequest(UnlockEvent e) {
        // Car mode forces dismissal even of a secure keyguard. The finish then waits the same
        // resolveSetting value the overlay uses as its fade length.
        if (e.getCarMode()) {
            dismissKeyguard(true);
        }
        handler.postDelayed(() -> { finishUnlock(); }, e.resolveSetting(this));
    }
    @Subscribe
    public void onUserInteractionEvent(ActiveStateEvent e) {
        // Touch down (active true) restores default brightness; an inactive event changes nothing.
        if (e.getActive()) {
            setScreenBrightness(0);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        setSystemUiFlags(true);
    }
    private void handleIntent(Intent intent) {
        dismissKeyguard(false);
    }
    private void restoreSystemUi() {
        setSystemUiFlags(true);
    }
    /**
     * Calling onSystemUiVisibilityChange with 0 forces the immersive flags and starts fingerprint
     * listening. On API 23 and up with a secure lock, the window is shown over the keyguard with
     * FLAG_DISMISS_KEYGUARD cleared, so the system keyguard stays underneath until an unlock
     * dismisses it.
     */
    private void checkLockState() {
        onSystemUiVisibilityChange(0);
        if (KeyguardHelper.isDeviceSecure(this) && !KeyguardHelper.isDeviceLocked(this)) {
            KLog.info(TAG, "Screen is already unlocked, not locking");
            finishUnlock();
        } else {
            if (needsLegacyLock()) {
                KeyguardOverlayManager.getInstance(this).setOverlayActive(true);
            } else {
                if (KAppUtils.isSdkAtLeast(27)) {
                    setShowWhenLocked(true);
                    getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                } else {
                    // The mask covers both flags but the value holds only SHOW_WHEN_LOCKED, so one
                    // call sets that flag and clears DISMISS_KEYGUARD.
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED, WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
                }
                setOverlayActive(true);
            }
            listenForFingerprint();
        }
    }
    /**
     * Called after every system UI flag change; only the legacy path owns a layout that needs
     * refreshing.
     */
    private void updateDismissState() {
        if (needsLegacyLock()) {
            KeyguardOverlayManager.getInstance(this).updateLayout();
        }
    }
    private void setScreenBrightness(int brightness) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        if (brightness == 1) {
            // A tiny nonzero brightness with full dim keeps the window on while nearly dark; -1
            // hands brightness back to the user or system setting.
            lp.screenBrightness = 1e-6f;
            lp.dimAmount = 1f;
        } else {
            lp.screenBrightness = -1f;
            lp.dimAmount = 0f;
        }
        getWindow().setAttributes(lp);
    }
    /**
     * Acts only on a real change of state. The singleton view may still belong to another
     * activity's container, so it is detached first; otherwise addView would throw because the
     * view already has a parent.
     */
    private synchronized void setOverlayActive(boolean active) {
        if (!active && overlayAttached) {
            lockContainer.removeAllViews();
            getOverlayView().setActive(false);
        } else if (active && !overlayAttached) {
            lockContainer.removeAllViews();
            getOverlayView().detachFromParent();
            lockContainer.addView(getOverlayView(), overlayLayoutParams);
            getOverlayView().setActive(true);
        }
        overlayAttached = active;
    }
    private void setSystemUiFlags(boolean active) {
        // Sticky immersive when active, plain immersive otherwise; the remaining hide and layout
        // flags are always set.
        getWindow().getDecorView().setSystemUiVisibility((active
            ? View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            : View.SYSTEM_UI_FLAG_IMMERSIVE)
                | View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        updateDismissState();
    }
    /**
     * Tears down the overlay along the same path checkLockState chose. listenForFingerprint then
     * cancels authentication if the device is still locked.
     */
    private void finishUnlock() {
        if (needsLegacyLock()) {
            KeyguardOverlayManager.getInstance(this).setOverlayActive(false);
        } else {
            setOverlayActive(false);
        }
        listenForFingerprint();
        finish();
    }

    /**
     * True below API 23 or with no secure lock. For example, API 28 with a PIN gives false, so the
     * activity shows the overlay itself.
     */
    private boolean needsLegacyLock() {
        boolean isSecure = KeyguardHelper.isDeviceSecure(this);
        return (!KAppUtils.isSdkAtLeast(23) || !isSecure);
    }


    @Override
    public void onAuthSucceeded() {
        KustomEventBusIndex.getInstance().post(new UnlockEvent.UnlockEventBuilder()
            .setCarMode()
            .build());
    }

    @Override
    public void onAuthFailed() {
        KLog.warn(TAG, "Fingerprint auth failed");

    }

    @Override
    public void onEnabledChanged(boolean enabled) {
        if (enabled) {
            dismissKeyguard(true);
        }
        finishUnlock();
    }

}
