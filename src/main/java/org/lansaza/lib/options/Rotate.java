package org.lansaza.lib.options;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.joda.time.DateTime;
import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KEnvType;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.annotation.Env;
import org.lansaza.lib.annotation.OnRoot;
import org.lansaza.lib.utils.EnumOptionUtils;
import org.lansaza.lib.utils.OptionLabel;
import org.lansaza.lib.utils.ScreenUtils;

/**
 * Object rotation mode
 */
public enum Rotate implements OptionLabel {
    NONE,
    FLIP_X,
    FLIP_Y,
    DEG90,
    DEG180,
    DEG270,
    MANUAL,
    CLOCK_HOUR_SMOOTH,
    CLOCK_HOUR,
    @Env({KEnvType.WALLPAPER, KEnvType.LOCKSCREEN, KEnvType.WATCHFACE}) CLOCK_MINUTE_SMOOTH,
    CLOCK_MINUTE,
    @Env({KEnvType.WALLPAPER, KEnvType.LOCKSCREEN, KEnvType.WATCHFACE}) @OnRoot(true) CLOCK_SECOND_SMOOTH,
    @Env({KEnvType.WALLPAPER, KEnvType.LOCKSCREEN, KEnvType.WATCHFACE}) CLOCK_SECOND;

    /**
     * Apply the rotation mode to the view
     *
     * @param canvas canvas to rotate or null
     * @param view whose must apply the rotation
     * @param ctx  context
     * @param rotateManual the 2d rotation angle
     */
    public void apply(@Nullable Canvas canvas, @Nullable View view, @NonNull KContext ctx, float rotateManual) {
        // A missing view, NONE, or a view not yet measured returns early. Any scale or rotation
        // set earlier on the view is left in place.
        if (view == null) {
            return;
        }
        if (this == NONE) {
            return;
        }
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();

        if (width == 0 || height == 0) {
            return;
        }

        if (isFlip()) {
            // Shrink the view while flipping so it stays within the camera distance
            float flipRadians = (float) Math.abs(Math.sin(Math.toRadians(rotateManual)));
            // Camera distance grows with screen density. This keeps the perspective of a flip
            // similar across devices.
            float distance = ScreenUtils.getDensity(ctx.getAndroidContext()) * 1280f;
            float rcSize = ctx.getRenderState().getMinSize();
            // Equals distance * width / minSize. With density 2, min size 1000 and width 500,
            // distance 2560 gives dFactor 1280.
            float dFactor = distance / (rcSize / (float) width);
            // Shrinks the view in proportion to sin(angle). With the numbers above and a 500 px
            // view at 90 degrees, 1 - 600 / 1280 gives about 0.53. The scale is 1 at 0 degrees and
            // never goes below 0.1.
            float scale = Math.max(0.1f, 1 - (flipRadians * (Math.max(width, height) * 1.2f / dFactor)));
            view.setCameraDistance(dFactor);
            view.setPivotX(width / 2f);
            view.setPivotY(height / 2f);
            view.setScaleX(scale);
            view.setScaleY(scale);
            // Only the axis of this flip gets the angle. The other axis is reset to 0 so that
            // switching between FLIP_X and FLIP_Y leaves no tilt.
            view.setRotationX(this == FLIP_X ? rotateManual : 0);
            view.setRotationY(this == FLIP_Y ? rotateManual : 0);
        } else {
            // Clears any 3D scale or tilt left on the view by an earlier flip, then rotates the
            // canvas around the view centre. Without a canvas, neither step runs.
            if (canvas != null) {
                view.setScaleX(1);
                view.setScaleY(1);
                view.setRotationX(0);
                view.setRotationY(0);
                float rotation = getRotation(ctx, rotateManual);
                if (rotation != 0) {
                    canvas.rotate(rotation, width / 2f, height / 2f);
                }
            }
        }
    }

    /**
     * Alters the flags to signal whether the current rotation is needing an update
     * @param updateFlags update flags
     * @param featureFlags feature flags
     */
    public void getFlags(UpdateFlags updateFlags, FeatureFlags featureFlags) {
        // Must stay in step with needsUpdate. Smooth minute rotation needs second ticks because it
        // moves continuously, and smooth hour rotation needs minute ticks.
        if (this == CLOCK_SECOND || this == CLOCK_SECOND_SMOOTH || this == CLOCK_MINUTE_SMOOTH) {
            updateFlags.addFlags(8L);
        } else if (this == CLOCK_MINUTE || this == CLOCK_HOUR_SMOOTH) {
            updateFlags.addFlags(16L);
        } else if (this == CLOCK_HOUR) {
            updateFlags.addFlags(32L);
        }

        if (isClockRotation()) {
            // Every clock rotation adds this feature, whatever its tick rate.
            featureFlags.addFeatures(64);
        }
    }

    /**
     * Returns the value of rotation
     *
     * @param ctx context
     * @param rotate manual rotation
     * @return the number of degrees of rotation
     */
    public float getRotation(@NonNull KContext ctx, float rotate) {
        // Flips return 0 because their angle is applied as a view rotation in apply, not as a
        // canvas rotation.
        if (this == NONE || isFlip()) {
            return 0;
        }
        float angle = 0f;
        if (this == MANUAL) {
            angle = rotate;
        } else if (this == DEG90) {
            angle = 90f;
        } else if (this == DEG180) {
            angle = 180f;
        } else if (this == DEG270) {
            angle = 270f;
        } else if (isClockRotation()) {
            // Clock rotations are added to the manual offset
            angle = rotate;
            if (this == CLOCK_SECOND_SMOOTH) {
                // Uses the system clock, not the context time, so it keeps moving between updates.
                // 60000 ms * 0.006 = 360 degrees per minute.
                angle += (System.currentTimeMillis() % 60000L) * 0.006f;
            } else {
                DateTime dt = ctx.getDateTime();
                if (this == CLOCK_SECOND) {
                    // 6 degrees per second: 60 s gives a full turn.
                    angle += dt.getSecondOfMinute() * 6f;
                } else if (this == CLOCK_MINUTE_SMOOTH) {
                    // 3600000 ms * 0.0001 = 360 degrees per hour.
                    angle += (dt.millisOfDay().get() % 3600000) * 0.0001f;
                } else if (this == CLOCK_MINUTE) {
                    angle += dt.getMinuteOfHour() * 6f;
                } else if (this == CLOCK_HOUR_SMOOTH) {
                    // 43200000 ms * 8.333333e-6 is about 360 degrees per 12 hours.
                    angle += (dt.millisOfDay().get() % 43200000) * 8.333333e-6f;
                } else if (this == CLOCK_HOUR) {
                    // Uses the 24-hour value, so 15:00 gives 450 degrees, the same position as 90.
                    angle += dt.getHourOfDay() * 30f;
                }
            }
        }
        return angle;
    }

    /**
     * Returns true if this rotation has an offset angle
     * @return true if we have an offset
     */
    public boolean hasOffset() {
        // Flips count as having an offset because the manual value is their flip angle.
        return this == MANUAL || isClockRotation() || isFlip();
    }

    /**
     * Returns true if this is a view 2d rotation (and not a flip)
     * @return true is is a 2d rotation
     */
    public boolean is2DRotation() {
        return this != NONE && !isFlip();
    }

    /**
     * Returns true if the rotation is animated
     * @return true is is a animated
     */
    public boolean isAnimated() {
        return this == CLOCK_SECOND_SMOOTH;
    }

    /**
     * Returns true if the current mode is a clock rotation
     * @return true is is a clock rotation
     */
    public boolean isClockRotation() {
        return this == CLOCK_HOUR_SMOOTH
                || this == CLOCK_MINUTE_SMOOTH
                || this == CLOCK_SECOND_SMOOTH
                || this == CLOCK_HOUR
                || this == CLOCK_MINUTE
                || this == CLOCK_SECOND;
    }

    /**
     * Returns true if the current mode is a flip
     * @return true is is a flip
     */
    public boolean isFlip() {
        return this == FLIP_X || this == FLIP_Y;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String label(@NonNull Context context) {
        return EnumOptionUtils.getLabel(context, this);
    }

    /**
     * Returns true if the given flags require an update of this rotation
     * @param flags update flags
     * @return true if an update is needed
     */
    public boolean needsUpdate(UpdateFlags flags) {
        // Mirrors the flags added in getFlags. Non-clock modes never need a time update.
        switch (this) {
            case CLOCK_MINUTE:
            case CLOCK_HOUR_SMOOTH:
                return flags.hasFlags(16L);
            case CLOCK_HOUR:
                return flags.hasFlags(32L);
            case CLOCK_SECOND_SMOOTH:
            case CLOCK_SECOND:
            case CLOCK_MINUTE_SMOOTH:
                return flags.hasFlags(8L);
            default:
                return false;
        }
    }
}
