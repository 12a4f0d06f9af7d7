/*
 * Wraps the Android interpolators so an animation progress on a 0 to 100 scale can be eased. The
 * progress is scaled to the interpolator's 0 to 1 input and then back.
 */
package org.lansaza.lib.options;

import android.animation.TimeInterpolator;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Easing curve of a timed animation
 */
public enum AnimationEase implements OptionLabel {
    /**
     * Each constant holds one interpolator instance, shared by every animation that uses that
     * ease.
     */
    NORMAL(new LinearInterpolator()),
    EASE_IN(new AccelerateInterpolator()),
    EASE_OUT(new DecelerateInterpolator()),
    EASE_IN_OUT(new AccelerateDecelerateInterpolator()),
    ANTICIPATE(new AnticipateInterpolator()),
    OVERSHOOT(new OvershootInterpolator()),
    BOUNCE(new BounceInterpolator());

    private final TimeInterpolator interpolator;

    AnimationEase(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Eases a progress. Played backwards (direction -1, progress going from 100 to 0) the curve is
     * mirrored, so the motion looks the same both ways.
     *
     * @param progress  progress from 0 to 100
     * @param direction 1 forward, -1 backwards, 0 stopped
     * @return the eased progress (may leave 0..100 for ANTICIPATE and OVERSHOOT)
     */
    public float apply(float progress, int direction) {
        if (direction < 0) {
            // Example with EASE_IN, whose default curve is t squared: forward at 30 gives 9, while
            // backwards at 30 gives 100 - 0.49 * 100 = 51, the same shape seen from the other end.
            return 100f - interpolator.getInterpolation((100f - progress) / 100f) * 100f;
        }
        // A direction of 0 takes this forward branch.
        return interpolator.getInterpolation(progress / 100f) * 100f;
    }
}
