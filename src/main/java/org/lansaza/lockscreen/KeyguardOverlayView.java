/*
 * Draws the current preset's root layer full screen and turns touches into render updates and
 * unlock requests. A single instance, built on the application context, is shared by every
 * activity that asks for it. Touches pass through a KGestureAdapter, and interceptEvent claims
 * UNLOCK actions: a scroll end animates the grid offset and unlocks when the animation finishes,
 * while any other UNLOCK action unlocks at once. Unlocks go out as UnlockEvents; this view's
 * high-priority subscriber fades alpha to 0 and then reports to dismissCallback. A long press near
 * the left edge toggles an emergency icon, and releasing a touch at or right of the icon's left
 * edge unlocks.
 */
package org.lansaza.lockscreen;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.SubscriberExceptionEvent;
import org.greenrobot.eventbus.ThreadMode;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.BaseEventBusHost;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KGestureAdapter;
import org.lansaza.lib.KLog;
import org.lansaza.lib.KustomEventBusIndex;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.options.KustomAction;
import org.lansaza.lib.options.TouchAction;
import org.lansaza.lib.options.TouchType;
import org.lansaza.lib.orientationprovider.OrientationConfig;
import org.lansaza.lib.orientationprovider.OrientationEvent;
import org.lansaza.lib.orientationprovider.OrientationListener;
import org.lansaza.lib.orientationprovider.OrientationProvider;
import org.lansaza.lib.orientationprovider.OrientationProviderFactory;
import org.lansaza.lib.render.Preset;
import org.lansaza.lib.render.RootLayerModule;
import org.lansaza.lib.render.TouchAdapter;
import org.lansaza.lib.render.TouchEvent;
import org.lansaza.lib.render.TouchListener;
import org.lansaza.lockscreen.events.ActiveStateEvent;
import org.lansaza.lockscreen.events.PresetEvent;
import org.lansaza.lockscreen.events.RefreshEvent;
import org.lansaza.lockscreen.events.UnlockEvent;
import org.lansaza.lockscreen.huawei.R;

@SuppressLint("ViewConstructor")
public class KeyguardOverlayView extends FrameLayout implements KGestureAdapter.GestureCallback, TouchAdapter, BaseEventBusHost.ExceptionEventSubscriber, Animator.AnimatorListener, OrientationListener {
    /**
     * Created once in getInstance, which is synchronized, so every caller shares this view.
     */
    private static KeyguardOverlayView instance;
    private static final String TAG = KLog.tagFor(KeyguardOverlayView.class);

    private final Handler handler = new Handler();
    private KGestureAdapter gestureAdapter;
    private RootLayerModule rootLayerModule = null;

    /**
     * Built once and reused; setEmergencyUnlockEnabled adds and removes it as a child.
     */
    private final PrefBase emergencyIcon;
    /**
     * Set when an UNLOCK touch action is intercepted. It makes onAnimationFinished request unlock
     * and keeps onScrollEnd from snapping back; resetState clears it.
     */
    private boolean unlockGestureActive = false;
    private boolean emergencyUnlockEnabled = false;
    /**
     * True from a qualifying ACTION_DOWN until the next handled ACTION_UP.
     */
    private boolean longPressPending = false;
    /**
     * Toggles rather than sets, so a second long press hides the icon again.
     */
    private final Runnable longPressRunnable = () -> { updateEmergencyUnlock(); };
    private final Handler longPressHandler = new Handler();
    private boolean active = false;
    private EnabledChangeListener dismissCallback = null;
    private OrientationProvider orientationSensor = null;
    /**
     * Reschedules itself only while active and VISIBLE. With time queued it runs every 20 ms;
     * otherwise it waits until the next multiple of 1000 of the returned value. For example, 1350
     * gives 1000 - 350 = 650 ms.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            long renderTime = getPresetManager().updateRender();
            if (active && getRenderInfo().hasRenderFlag(KContext.RenderFlag.VISIBLE)) {
                if (getPresetManager().isTimeQueued()) {
                    handler.postDelayed(this, 20);
                } else {
                    handler.postDelayed(this, 1000 - (renderTime % 1000));
                }
            }
        }
    };

    private KeyguardOverlayView(Context context) {
        // TouchListener reports back through this view as TouchAdapter, and the gesture adapter
        // calls this view's GestureCallback methods.
        super(context);

        TouchListener touchListener = new TouchListener(getPresetManager())
            .setTouchAdapter(this);
        gestureAdapter = new KGestureAdapter(getPresetManager(), this, touchListener);

        emergencyIcon = new PrefBase(context);
        emergencyIcon.setId(R.id.emergency_unlock_icon);
        emergencyIcon.setIconSizeDp(48);

        KustomEventBusIndex.getInstance().register(this);

        // Attaches the root layer now if a preset is already loaded.
        reloadRootView();
    }

    private LockscreenContext getPresetManager() {
        return LockscreenContext.getInstance(getContext());
    }

    private KContext.RenderState getRenderInfo() {
        return getPresetManager().getRenderState();
    }

    @Nullable
    private Preset getRenderPreset() {
        return getPresetManager() != null ? getPresetManager().getPreset() : null;
    }

    /**
     * Sensors run only when active, visible, a preset is loaded and its update flags include
     * 8192L; in every other case they are stopped.
     */
    private void updateGyroscope() {
        if (this.active
                && getRenderInfo().hasRenderFlag(KContext.RenderFlag.VISIBLE)
                && getRenderPreset() != null
                && getRenderPreset().getUpdateFlags().hasFlags(8192L)) {
            startGyroscope();
        } else {
            stopGyroscope();
        }
    }

    /**
     * The callback is replaced on every call, so only the latest caller hears about dismissals.
     */
    public static synchronized KeyguardOverlayView getInstance(Context context, EnabledChangeListener callback) {
        if (instance == null) {
            instance = new KeyguardOverlayView(context.getApplicationContext());
        }
        instance.dismissCallback = callback;
        return instance;
    }

    private void updateEmergencyUnlock() {
        setEmergencyUnlockEnabled(!emergencyUnlockEnabled);
    }

    @UiThread
    private synchronized void reloadRootView() {
        // Reloads only when the preset's root layer differs from the one shown, so repeated calls
        // keep the same view. A view can have only one parent, so its old parent is emptied first.
        if (getRenderPreset() != null && rootLayerModule != getRenderPreset().getRootLayer()) {
            KLog.info(TAG, "Reloading root view");
            synchronized (TAG) {
                rootLayerModule = getRenderPreset().getRootLayer();
                View rootView = rootLayerModule.getLayerView();
                ViewParent oldParent = rootView.getParent();
                if (oldParent != null) {
                    ((ViewGroup) oldParent).removeAllViews();
                }
                removeAllViews();
                addView(rootView);
            }
        }

    }
    /**
     * Removing the pending runnable first keeps a single refresh chain running; the new flags are
     * then rendered at once.
     */
    private void refreshRender(long flags) {
        handler.removeCallbacks(refreshRunnable);
        getPresetManager().applyUpdateFlags(flags);
        handler.post(refreshRunnable);
    }

    private void requestUnlock() {
        KLog.info(TAG, "Requesting unlock");
        KustomEventBusIndex.getInstance().post(new UnlockEvent.UnlockEventBuilder()
            .setCarMode()
            .build());
    }

    /**
     * Runs on each attach, so a view that faded to alpha 0 on a previous unlock appears fully
     * opaque again.
     */
    private void resetState() {
        setEmergencyUnlockEnabled(false);
        unlockGestureActive = false;
        setAlpha(1f);
        getRenderInfo().setGridSize(3, 3);
    }

    /**
     * The icon's presence, found by id, decides the state, so asking for the current state does
     * nothing. The icon is a square of getIconSize placed at the bottom right.
     */
    private synchronized void setEmergencyUnlockEnabled(boolean enabled) {
        View unlockButton = findViewById(R.id.emergency_unlock_icon);
        if (!enabled && unlockButton != null) {
            removeView(unlockButton);
            emergencyUnlockEnabled = false;
        } else if (enabled && unlockButton == null) {
            int size = emergencyIcon.getIconSize();
            LayoutParams lp = new LayoutParams(size, size, Gravity.BOTTOM | Gravity.RIGHT);
            addView(emergencyIcon, lp);
            emergencyUnlockEnabled = true;
        }
    }

    /**
     * The provider is created on first use and kept until stopGyroscope drops it.
     */
    private void startGyroscope() {
        KLog.info(TAG, "Starting gyroscope sensors");
        if (orientationSensor == null) {
            orientationSensor = OrientationProviderFactory.Companion
                .create(getContext(), this);
        }
        orientationSensor.start(OrientationConfig.getDefault());
    }

    private void stopGyroscope() {
        KLog.info(TAG, "Stopping gyroscope sensors");
        if (orientationSensor != null) {
            orientationSensor.stop();
            orientationSensor = null;
        }
    }

    @Override
    public void onScrollEnd() {
        // Outside an unlock gesture, the offset snaps back to the half-columns and half-rows
        // position over 200.
        if (!unlockGestureActive) {
            gestureAdapter.animateOffset(getRenderInfo().getHalfColumns(), getRenderInfo().getHalfRows(), 200);
        }
    }

    @Override
    public void onOrientationChanged(@NonNull OrientationEvent e) {
        // Re-renders with flag 8192L only when setCrop reports a change.
        if (getRenderInfo().setCrop(
                e.getCropLeft(), e.getCropTop(),
                e.getCropRight(), e.getCropBottom())) {
            refreshRender(8192L);
        }
    }

    @Override
    public boolean interceptEvent(TouchEvent event) {
        if (event.getAction() == TouchAction.KUSTOM_ACTION
                && event.getKustomAction() == KustomAction.UNLOCK) {
            unlockGestureActive = true;
            if (event.getType() == TouchType.SCROLL_END) {
                final KContext.RenderState rd = getRenderInfo();
                int limit = AppSettings.getInstance(getContext()).getLockscreenLimit();
                switch (event.getScrollDirection()) {
                    case RIGHT:
                        gestureAdapter.animateOffset(rd.getHalfColumns()-1, rd.getHalfRows(), limit);
                        break;

                    case LEFT:
                        gestureAdapter.animateOffset(rd.getHalfColumns()+1, rd.getHalfRows(), limit);
                        break;

                    case TOP:
                        gestureAdapter.animateOffset(rd.getHalfColumns(), rd.getHalfRows()+1, limit);
                        break;

                    case BOTTOM:
                        gestureAdapter.animateOffset(rd.getHalfColumns(), rd.getHalfRows()-1, limit);
                        break;
                }
            } else {
                requestUnlock();
            }
            return true;
        }
        return false;
    }

    @Override
    public void onTouchResult(UpdateFlags result) {
        refreshRender(result.getFlags());
        // Flag 524288L also makes the gyroscope state be re-checked.
        if (result.hasFlags(524288L)) {
            updateGyroscope();
        }
    }

    @Override
    public boolean allowEvent(TouchEvent event) {
        return true;
    }

    @Override
    public void onAnimationFinished() {
        // After the offset animation, a full screen refresh runs, then the unlock follows if an
        // UNLOCK gesture started it.
        onTouchResult(UpdateFlags.SCREEN_FLAGS);
        if (unlockGestureActive) {
            requestUnlock();
        }
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        if (dismissCallback != null) {
            dismissCallback.onEnabledChanged(false);
        } else {
            KLog.warn(TAG, "No callback set for keyguard dismiss!");
        }
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        if (dismissCallback != null) {
            dismissCallback.onEnabledChanged(true);
        } else {
            KLog.warn(TAG, "No callback set for keyguard dismiss!");
        }
    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resets each time the view is attached to a window.
        KustomEventBusIndex.getInstance().register(this);
        resetState();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        KustomEventBusIndex.getInstance().unregister(this);
        // The sensors stop whenever the view leaves a window.
        stopGyroscope();
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            KustomEventBusIndex.getInstance().post(new ActiveStateEvent.ActiveStateEventBuilder()
                .setActive(true)
                .build());
        }
        if (ev.getX() < emergencyIcon.getIconSize() && ev.getAction() == MotionEvent.ACTION_DOWN) {
            longPressHandler.postDelayed(longPressRunnable, 1000);
            longPressPending = true;
        }
        gestureAdapter.handleTouch(ev);
        return true;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Context base = getContext();
        final android.graphics.Point wBounds = org.lansaza.lib.utils.ScreenUtils.getScreenSize(base);
        int width = wBounds.x;
        int height = wBounds.y;
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPresetLoadedEvent(PresetEvent event) {
        handler.removeCallbacks(refreshRunnable);
        reloadRootView();
        handler.post(refreshRunnable);
    }
    @Subscribe
    @Override
    public void onSubscriberExceptionEvent(@NonNull SubscriberExceptionEvent exceptionEvent) {
        KLog.warn(TAG, "Event exception", exceptionEvent.throwable);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // ACTION_UP posts an inactive event and cancels any pending long press. If the icon is
        // shown and the release is at or right of its left edge, the icon is hidden, haptic
        // feedback plays and an unlock is requested.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            KustomEventBusIndex.getInstance().post(new ActiveStateEvent.ActiveStateEventBuilder()
                .setActive(false)
                .build());
        }
        if ((longPressPending || emergencyUnlockEnabled) && event.getAction() == MotionEvent.ACTION_UP) {
            longPressHandler.removeCallbacks(longPressRunnable);
            longPressPending = false;
            if (emergencyUnlockEnabled && event.getX() >= emergencyIcon.getX()) {
                setEmergencyUnlockEnabled(false);
                performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                requestUnlock();
            }
        }
        gestureAdapter.handleTouch(event);
        super.onTouchEvent(event);
        return true;
    }

    /**
     * Priority 99 puts this subscriber ahead of lower-priority ones on the same thread mode. A
     * RefreshEvent with priority 0 first restores brightness. A setting above 1 fades alpha to 0
     * over that many units, for example 300 gives a 300 fade followed by onAnimationEnd; a setting
     * of 1 or less skips the fade and reports false at once.
     */
    @Subscribe(priority = 99)
    public void onUnlockRequest(UnlockEvent event) {
        KustomEventBusIndex.getInstance().post(new RefreshEvent.RefreshEventBuilder()
            .setPriority(0)
            .build());
        if (event.resolveSetting(getContext()) > 1) {
            ObjectAnimator oa = ObjectAnimator.ofFloat(this, "alpha", 1f, 0f);
            oa.setDuration(event.resolveSetting(getContext()));
            oa.addListener(this);
            oa.start();
        } else if (dismissCallback != null) {
            dismissCallback.onEnabledChanged(false);
        }
    }

    /**
     * Any exception from removeView is ignored.
     */
    public synchronized void detachFromParent() {
        if (getParent() != null) {
            try {
                ((ViewGroup) getParent()).removeView(this);
            } catch (Exception ignore) { }
        }
    }

    /**
     * Going inactive stops the gyroscope. The refresh chain then ends at its next run, because
     * refreshRunnable checks active.
     */
    public void setActive(boolean active) {
        this.active = active;
        reloadRootView();
        refreshRender(524288L);
        if (!active) {
            stopGyroscope();
        }
    }

    @Override
    @Keep
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
    }
}
