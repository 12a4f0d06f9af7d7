/*
 * Turns raw touches passed to handleTouch into page scrolling and touch callbacks. An Android
 * GestureDetector calls back into this object: downs, long presses, confirmed single taps and
 * double taps go to the TouchListener with a fresh UpdateFlags, which is forwarded to the
 * GestureCallback only when the listener returns true. Scrolls move the RenderState offsets along
 * one axis, locked when the scroll starts, and the lift or cancel that ends a scroll reports
 * onScrollEnd to both the listener and the callback. animateOffset animates the same offsets
 * through setXOffset and setYOffset.
 */
package org.lansaza.lib;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.options.TouchType;
import org.lansaza.lib.render.TouchListener;

/**
 * Implementation of {@link GestureDetector.OnGestureListener},
 * {@link GestureDetector.OnDoubleTapListener} and {@link Animator.AnimatorListener}
 * to scroll the content offsets with various gestures.
 */
public class KGestureAdapter implements
        GestureDetector.OnGestureListener,
        GestureDetector.OnDoubleTapListener,
        Animator.AnimatorListener {

    private static final String TAG = KLog.tagFor(KGestureAdapter.class);

    private final KContext context;
    private final GestureDetector gestureDetector;

    private final GestureCallback callback;
    private final TouchListener touchListener;

    /**
     * Scroll session state: set on the first onScroll of a gesture and cleared by handleTouch when
     * the finger lifts or the gesture is cancelled.
     */
    private boolean scrolling = false;
    private int scrollStartX = 0;
    private int scrollStartY = 0;
    private boolean scrollVertical = false;

    public KGestureAdapter(@NonNull KContext context, @Nullable GestureCallback callback, @Nullable TouchListener touchListener) {
        this.gestureDetector = new GestureDetector(context.getAndroidContext(), this);
        this.callback = callback;
        this.context = context;
        this.touchListener = touchListener;
    }

    private void notifyResult(UpdateFlags flags) {
        if (this.callback != null) {
            callback.onTouchResult(flags);
        }
    }

    private KContext.RenderState getRenderState() {
        return context.getRenderState();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        UpdateFlags flags = new UpdateFlags();
        if (touchListener != null && touchListener.onTouch(e.getX(), e.getY(), TouchType.TOUCH_DOWN, flags)) {
            notifyResult(flags);
        }
        // Returning true makes the detector report the down as handled, so handleTouch answers
        // OFFSET_FLAGS for it.
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        KContext.RenderState state = getRenderState();
        if (!scrolling && e1 != null && e2 != null) {
            scrolling = true;
            // The axis is fixed by whichever distance is larger on the first event and kept until
            // the scroll ends, so a diagonal drag moves only one offset.
            scrollVertical = Math.abs(distanceY) > Math.abs(distanceX);
            scrollStartX = (int) e1.getX();
            scrollStartY = (int) e1.getY();
        }
        if (scrollVertical) {
            setYOffset(state.getOffsetYValue() + distanceY / (state.getHeightValue() * state.getMaxRowsValue()));

        } else {
            // The pixel distance is divided by the full scroll span to get a fraction of it.
            // Example: distanceX 36 on width 720 with maxColumns 4 adds 36 / 2880 = 0.0125.
            // Android reports distance as the previous minus the current position, so dragging
            // left increases the offset.
            setXOffset(state.getOffsetXValue() + distanceX / (state.getWidthValue() * state.getMaxColumnsValue()));
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        UpdateFlags flags = new UpdateFlags();
        if (touchListener != null && touchListener.onTouch(e.getX(), e.getY(), TouchType.LONG_PRESS, flags)) {
            notifyResult(flags);
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Returning false leaves the lift that ends a fast scroll unclaimed by the detector, so
        // handleTouch still reaches its scroll-end branch.
        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        UpdateFlags flags = new UpdateFlags();
        if (touchListener != null && touchListener.onTouch(e.getX(), e.getY(), TouchType.SINGLE_TAP, flags)) {
            notifyResult(flags);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        UpdateFlags flags = new UpdateFlags();
        if (touchListener != null && touchListener.onTouch(e.getX(), e.getY(), TouchType.DOUBLE_TAP, flags)) {
            notifyResult(flags);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return false;
    }

    public void animateOffset(int x, int y, int duration) {
        // The property names resolve by reflection to setXOffset and setYOffset, which is why
        // those carry @Keep. Targets are page indices times the step: x = 2 with step 0.25 ends at
        // offset 0.5.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("XOffset", getRenderState().getOffsetXValue(), x * getRenderState().getStepXValue()),
                PropertyValuesHolder.ofFloat("YOffset", getRenderState().getOffsetYValue(), y * getRenderState().getStepYValue()));
        animator.addListener(this);
        animator.setDuration(duration).start();
    }

    @Override
    public void onAnimationStart(Animator animation) {

    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (callback != null) {
            callback.onAnimationFinished();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        // Android calls onAnimationEnd after a cancel as well, so a cancelled animation reports
        // NONE_FLAGS and then onAnimationFinished.
        notifyResult(UpdateFlags.NONE_FLAGS);
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    @Keep
    protected void setXOffset(float xOffset) {
        // SCREEN_FLAGS when the page index changed, OFFSET_FLAGS when only the offset moved; a
        // notification goes out either way.
        if (getRenderState().updateOffsetX(xOffset)) {
            notifyResult(UpdateFlags.SCREEN_FLAGS);
        } else {
            notifyResult(UpdateFlags.OFFSET_FLAGS);
        }
    }

    @Keep
    protected void setYOffset(float yOffset) {
        if (getRenderState().updateOffsetY(yOffset)) {
            notifyResult(UpdateFlags.SCREEN_FLAGS);
        } else {
            notifyResult(UpdateFlags.OFFSET_FLAGS);
        }
    }

    public UpdateFlags handleTouch(MotionEvent evt) {
        if (gestureDetector.onTouchEvent(evt)) {
            return UpdateFlags.OFFSET_FLAGS;

        } else if (scrolling && (evt.getAction() == MotionEvent.ACTION_UP || evt.getAction() == MotionEvent.ACTION_CANCEL)) {
            new StringBuilder().append("Scroll end: ").append(evt);
            int dX = (int) (evt.getX() - scrollStartX);
            int dY = (int) (evt.getY() - scrollStartY);
            UpdateFlags flags = new UpdateFlags();
            // The single | evaluates both calls, so the listener always hears both the scroll end
            // and the touch-up; the flags are forwarded if either returns true.
            if (touchListener != null && (touchListener.onScrollEnd(scrollStartX, scrollStartY, dX, dY, flags)
                    | touchListener.onTouch(evt.getX(), evt.getY(), TouchType.TOUCH_UP, flags))) {
                notifyResult(flags);
            }
            // The callback hears the scroll end whether or not the listener handled anything, and
            // clearing scrolling lets the next gesture lock a new axis.
            if (callback != null) {
                callback.onScrollEnd();
            }
            scrolling = false;
            return flags;

        }
        return UpdateFlags.NONE_FLAGS;
    }

    public interface GestureCallback {

        void onTouchResult(UpdateFlags flags);

        void onScrollEnd();

        void onAnimationFinished();
    }
}
