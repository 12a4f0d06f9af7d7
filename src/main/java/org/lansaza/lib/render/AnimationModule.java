/*
 * Builds an animation from a JSON description and, when applyTransformation is called, writes
 * translation, scale, rotation, alpha or filter changes into a ViewTransform. The type picks the
 * input: home-screen scroll, gyroscope or compass readings, audio visualizer bar levels, or a
 * timed progress from 0 to 100. updateAnimation starts and reverses timed runs when incoming
 * update flags match those collected by addUpdateFlags. The direction, startTime and progress
 * fields are shared by updateAnimation, setDirection and applyTimed, so reversing mid-run keeps
 * the visible position. Optional internal formulas can override many settings before each update
 * check.
 */
package org.lansaza.lib.render;

import android.graphics.Point;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.config.BuildEnv;
import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.animator.AnimatorSet;
import org.lansaza.lib.options.AnimationAction;
import org.lansaza.lib.options.AnimationAnchor;
import org.lansaza.lib.options.AnimationAxis;
import org.lansaza.lib.options.AnimationCenter;
import org.lansaza.lib.options.AnimationEase;
import org.lansaza.lib.options.AnimationFilter;
import org.lansaza.lib.options.AnimationMode;
import org.lansaza.lib.options.AnimationRule;
import org.lansaza.lib.options.AnimationType;
import org.lansaza.lib.options.VisualizerBars;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.render.view.ViewTransform;
import org.lansaza.lib.utils.JsonUtils;
import org.lansaza.lib.utils.MathUtils;
import org.lansaza.lib.visualizer.Visualizer2;

/**
 * Animation Module
 */
public class AnimationModule {

    /**
     * Resolved in the constructor: a RenderModule with a parent is replaced by the parent's
     * KContext, so render state, scaling, globals and formulas all come from that parent.
     */
    private final KContext context;

    /**
     * Filled by the constructor through addUpdateFlags; updateAnimation ignores any update batch
     * that matches none of these flags.
     */
    private final UpdateFlags updateFlags = new UpdateFlags();

    private AnimationType type = AnimationType.DISABLED;
    private AnimationAction action = AnimationAction.SCROLL;
    private AnimationRule rule = AnimationRule.CENTER;
    private AnimationCenter center = AnimationCenter.CENTER;
    private AnimationAnchor anchor = AnimationAnchor.MODULE_CENTER;
    private AnimationAxis axis = AnimationAxis.XY;
    private AnimationEase ease = AnimationEase.NORMAL;
    private AnimationMode mode = AnimationMode.NORMAL;
    private AnimationFilter filter = AnimationFilter.DESATURATE;
    /**
     * Only used by the ADVANCED action; it stays null when the source has no "animator" array, and
     * ADVANCED then leaves the transform unchanged.
     */
    private AnimatorSet animator = null;
    private float angle = 0;
    /**
     * Percentage factor: offsets and sensor readings are divided by 100 / speed, so 200 doubles
     * the motion and 50 halves it.
     */
    private float speed = 100;
    /**
     * Percentage of the full effect; the scroll branches use 100 - amount as the floor for scale,
     * alpha and angle.
     */
    private float amount = 100;
    /**
     * When above zero, translations are clamped to plus or minus context.scale(limit).
     */
    private float limit = 0;
    /**
     * Duration and delay are in tenths of a second, since the timing code multiplies them by 100
     * to get milliseconds; the default 10 runs for one second.
     */
    private float duration = 10;
    private float delay = 0;
    /**
     * Bar count taken from VisualizerBars.bars(); together with vbarIndex it selects the
     * visualizer bar level that drives progress.
     */
    private int vbars = 0;
    private int vbarIndex = 0;

    private String trigger = "";

    private String formulaText = "";
    /**
     * Created lazily by prepareFormula; null until the FORMULA type needs it.
     */
    private Expression formula;
    /**
     * Millisecond timestamp that applyTimed measures elapsed time from; setDirection and
     * resetStartTime shift it, so it is not always the real start.
     */
    private long startTime = 0;
    /**
     * Set by toggleDirection; while less than one cycle length has passed since then,
     * updateAnimation returns false. Zero means no toggle has happened.
     */
    private long lastToggleTime = 0;
    /**
     * 0 means stopped, 1 moves progress towards 100, -1 moves it back towards 0.
     */
    private int direction = 0;
    /**
     * Last computed timed progress in the range 0 to 100; it is kept after a run stops so the
     * final pose stays applied.
     */
    private float progress = 0;

    /**
     * Bitmask per property name, checked by hasToggle; the constructor replaces it with the source
     * object, which may leave it null.
     */
    private JsonObject internalToggles = new JsonObject();
    /**
     * Property name to expression, read by applyInternalOverrides; stays null when the source has
     * no internal_formulas.
     */
    private HashMap<String, Expression> internalFormulas = null;

    /**
     * Scale used by SCALE_INVERTED at zero progress; it shrinks linearly to 1 at full progress.
     */
    private static final int INVERTED_SCALE_MAX = 15;
    /**
     * Filled in place by anchor.getAnchor on every gravity-based frame and read as the pivot.
     */
    Point anchorPoint = new Point();

    /**
     * Creates the animation module from its JSON source.
     * @param context the KContext
     * @param src the JSON source
     */
    public AnimationModule(@NonNull KContext context, @Nullable JsonObject src) {
        if (context instanceof RenderModule) {
            RenderModule module = (RenderModule) context;
            if (module.getParent() != null) {
                context = module.getParent().getKContext();
            }
        }
        this.context = context;

        // Without a source the field defaults stay and no update flags are registered.
        if (src == null) {
            return;
        }

        type = JsonUtils.getEnum(AnimationType.class, src, "type");
        action = JsonUtils.getEnum(AnimationAction.class, src, "action");
        rule = JsonUtils.getEnum(AnimationRule.class, src, "rule");
        center = JsonUtils.getEnum(AnimationCenter.class, src, "center");
        anchor = JsonUtils.getEnum(AnimationAnchor.class, src, "anchor");
        axis = JsonUtils.getEnum(AnimationAxis.class, src, "axis");
        ease = JsonUtils.getEnum(AnimationEase.class, src, "ease");
        mode = JsonUtils.getEnum(AnimationMode.class, src, "mode");
        filter = JsonUtils.getEnum(AnimationFilter.class, src, "filter");
        // Numeric defaults match the field initializers and the comparisons in toJson, so a value
        // left at its default is not written back.
        speed = (float) JsonUtils.getDouble(src, "speed", 100.0f);
        amount = (float) JsonUtils.getDouble(src, "amount", 100.0f);
        angle = (float) JsonUtils.getDouble(src, "angle", 0f);
        duration = (float) JsonUtils.getDouble(src, "duration", 10.0f);
        delay = (float) JsonUtils.getDouble(src, "delay", 0.0f);
        limit = (float) JsonUtils.getDouble(src, "limit", 0f);
        // Only the bar count of the enum is stored; toJson rebuilds the enum with
        // VisualizerBars.fromInt.
        vbars = JsonUtils.getEnum(VisualizerBars.class, src, "vbars").bars();
        vbarIndex = JsonUtils.getInt(src, "vbaridx", 0);

        trigger = JsonUtils.getString(src, "trigger", "");
        formulaText = JsonUtils.getString(src, "formula", "");

        JsonArray animatorArray = JsonUtils.getJsonArray(src, "animator");
        animator = animatorArray != null ? new AnimatorSet(context, animatorArray) : null;

        internalToggles = JsonUtils.getJsonObject(src, "internal_toggles");
        JsonObject formulasObj = JsonUtils.getJsonObject(src, "internal_formulas");
        if (formulasObj != null) {
            internalFormulas = new HashMap<>();
            // hasToggle with 10 requires both bits of 10 to be set: toggle values 10, 11 or 14
            // pass, while 2 or 8 alone do not. Keys that fail are dropped and never evaluated.
            for (Map.Entry<String, JsonElement> formula : formulasObj.entrySet()) {
                // Only keys whose toggle bitmask has the formula bits set are evaluated
                if (hasToggle(formula.getKey(), 10)) {
                    Expression expression = new Expression(this.context);
                    expression.setExpression(formula.getValue().getAsString());
                    internalFormulas.put(formula.getKey(), expression);
                }
            }
            // Runs the overrides now so the flags registered below reflect an overridden type and
            // trigger.
            applyInternalOverrides();
        }

        // The feature flags gathered here go into a fresh object that is not kept; only the update
        // flags are stored.
        addUpdateFlags(updateFlags, new FeatureFlags());
    }

    /**
     * Apply configured animations to the passed view type
     *
     * @param transform the ViewTransform that will be modified
     * @param view      the view used as reference
     */
    protected void applyTransformation(ViewTransform transform, View view) {
        // SCROLL, SCROLL_Y, GYRO and VISUALIZER read live input; every other type, DISABLED
        // included, goes through the timed progress path.
        switch (type) {
            case SCROLL:
            case SCROLL_Y:
                applyScroll(transform, view);
                break;
            case GYRO:
                applyGyro(transform, view);
                break;
            case VISUALIZER:
                applyVisualizer(transform, view);
                break;
            default:
                applyTimed(transform, view);
        }
    }

    /**
     * Applies a scroll from homescreen pages
     *
     * @param transform the ViewTransform
     * @param view      the view
     */
    private void applyScroll(ViewTransform transform, View view) {
        KContext.RenderState state = context.getRenderState();
        int screen = center.getScreen(context, type == AnimationType.SCROLL_Y);
        boolean isVertical = type == AnimationType.SCROLL_Y;
        // Translation happens only when the action scrolls and the rule reports this screen as
        // active; otherwise the gravity, fade and filter branches are tried with an amount from
        // rule.getAmount.
        if (action.isScroll() && rule.isActive(screen, state, isVertical)) {
            if (type == AnimationType.SCROLL_Y) {
                int screenSize = state.getScreenHeight();
                int totalOffset = state.getYScreens();
                // Without vertical screens there is nothing to scroll, and returning here also
                // keeps the share calculation below from dividing by zero.
                if (totalOffset == 0) {
                    return;
                }

                // Example: height 2000, three Y screens, Y offset 0.5 and SCROLL give -1000; with
                // screen 2 the next step adds 2000 / 3 * 2, about 1333, leaving about 333.
                float offset = action == AnimationAction.SCROLL ?
                        -(state.getYOffset() * screenSize) :
                        (-screenSize) + (state.getYOffset() * screenSize);

                // Other actions, and SCROLL with a negative screen, count from the other end: with
                // three screens, screen 1 adds the share for 3 - 1 = 2 screens. A screen above the
                // total adds nothing.
                if (screen >= 0 && action == AnimationAction.SCROLL) {
                    offset += ((float) screenSize / totalOffset) * screen;
                } else if (screen <= totalOffset) {
                    offset += ((float) screenSize / totalOffset) * (totalOffset - screen);
                }

                // Dividing by 100 / speed scales by speed percent: speed 50 halves the offset and
                // 200 doubles it.
                offset /= 100.0f / speed;

                if (limit > 0) {
                    float maxLimit = (float) context.scale(limit);
                    offset = MathUtils.clamp(-maxLimit, maxLimit, offset);
                }

                // In the vertical branch the angle is measured from the Y axis, so angle 90 moves
                // the view sideways by the full offset.
                if (angle != 0) {
                    double angleRads = Math.toRadians(angle);
                    transform.translate((float) (offset * Math.sin(angleRads)), (float) (offset * Math.cos(angleRads)));
                } else {
                    transform.translate(0f, offset);
                }
            } else {
                // Mirrors the vertical branch using width, X screens and X offset.
                int screenSize = state.getScreenWidth();
                int totalOffset = state.getXScreens();
                if (totalOffset == 0) {
                    return;
                }

                float offset = action == AnimationAction.SCROLL ?
                        -(state.getXOffset() * screenSize) :
                        (-screenSize) + (state.getXOffset() * screenSize);

                if (screen >= 0 && action == AnimationAction.SCROLL) {
                    offset += ((float) screenSize / totalOffset) * screen;
                } else if (screen <= totalOffset) {
                    offset += ((float) screenSize / totalOffset) * (totalOffset - screen);
                }

                offset /= 100.0f / speed;

                if (limit > 0) {
                    float maxLimit = (float) context.scale(limit);
                    offset = MathUtils.clamp(-maxLimit, maxLimit, offset);
                }

                // Here the angle is measured from the X axis, so angle 90 turns the horizontal
                // scroll into vertical movement.
                if (angle != 0) {
                    double angleRads = Math.toRadians(angle);
                    transform.translate((float) (offset * Math.cos(angleRads)), (float) (offset * Math.sin(angleRads)));
                } else {
                    transform.translate(offset, 0f);
                }
            }

        } else if (action.hasGravity()) {

            anchor.getAnchor(state, view, anchorPoint, false);
            int x = anchorPoint.x;
            int y = anchorPoint.y;

            if (action.isScale()) {
                // Use the configured minimum scale when it's greater than the one caused by the home screen
                float desiredScale = Math.max(100.0f - amount, rule.getAmount(screen, state, speed, true, isVertical));
                // With amount 30 the floor is 70, so a rule amount of 50 still scales the view to
                // 70 percent.
                applyScale(transform, desiredScale, x, y);

            } else if (action == AnimationAction.ROTATE ||
                    action == AnimationAction.ROTATE_INVERTED ||
                    action == AnimationAction.FLIP_VERTICAL ||
                    action == AnimationAction.FLIP_HORIZONTAL) {

                // Use the configured minimum angle when it's greater than the one caused by the home screen
                float amounts = rule.getAmount(screen, state, speed, false, isVertical);
                // The floor keeps the sign of the rule amount: amount 40 raises positive values to
                // at least 60 and lowers negative ones to at most -60.
                if (amounts >= 0)
                    amounts = Math.max(100.0f - amount, amounts);
                else {
                    amounts = Math.min(-100.0f + amount, amounts);
                }
                // Converts percent to degrees, so 100 is a full 360-degree turn.
                amounts *= 3.6f;

                if (action == AnimationAction.FLIP_HORIZONTAL) {
                    transform.rotate3D(amounts, 0, 0, x, y);
                } else if (action == AnimationAction.FLIP_VERTICAL) {
                    transform.rotate3D(0, amounts, 0, x, y);
                } else {
                    if (action == AnimationAction.ROTATE_INVERTED) {
                        amounts = -amounts;
                    }
                    transform.rotate(amounts, x, y);
                }

            } else if (action == AnimationAction.ADVANCED && animator != null) {
                // The animator receives the distance from full effect, 100 - |amounts|, and the
                // sign as direction; zero counts as -1.
                float amounts = rule.getAmount(screen, state, speed, false, isVertical);
                animator.apply(transform, x, y, 100.0f - (Math.abs(amounts)), amounts > 0 ? 1 : -1);
            }
        } else if (action.isFade() || action.hasFilter()) {
            // Alpha or filter strength never drops below 100 - amount; the _INVERTED actions then
            // flip it, so 70 becomes 30.
            float desiredAlpha = Math.max(100.0f - amount, rule.getAmount(screen, state, speed, true, isVertical));
            if (action == AnimationAction.FADE_INVERTED || action == AnimationAction.COLOR_INVERTED) {
                desiredAlpha = 100.0f - desiredAlpha;
            }
            if (action.isFade()) {
                transform.setAlpha(desiredAlpha);
            } else {
                transform.applyFilter(filter, desiredAlpha);
            }
        }
    }

    /**
     * Helper method to apply different animations by progress percentage
     *
     * @param transform      the ViewTransform to operate
     * @param view           the view
     * @param progress       the progress
     */
    private void applyProgress(ViewTransform transform, View view, float progress) {
        KContext.RenderState state = context.getRenderState();

        if (action == AnimationAction.SCROLL || action == AnimationAction.SCROLL_INVERTED) {
            // Progress maps to a share of the screen size weighted by speed: size 1000, speed 100
            // and progress 50 give 500 pixels.
            float offset = (state.getScreenSize() / 100.0f) * speed / 100.0f * progress;
            if (limit > 0) {
                float maxLimit = (float) context.scale(limit);
                offset = MathUtils.clamp(-maxLimit, maxLimit, offset);
            }
            // Inverting after clamping keeps the limit symmetric in both directions.
            if (action == AnimationAction.SCROLL_INVERTED) {
                offset = -offset;
            }
            if (angle != 0) {
                double angleRads = Math.toRadians(angle);
                transform.translate((float) (offset * Math.cos(angleRads)), (float) (offset * Math.sin(angleRads)));
            } else {
                transform.translate(offset, 0f);
            }

        } else if (action.hasGravity()) {

            anchor.getAnchor(state, view, anchorPoint, false);
            int x = anchorPoint.x;
            int y = anchorPoint.y;

            if (action.isScale()) {
                // Progress 100 with amount 50 gives 50, so SCALE halves the view; amount 0 keeps
                // it at full size.
                applyScale(transform, 100.0f - (progress / 100.0f) * amount, x, y);

            } else if (action == AnimationAction.ROTATE ||
                    action == AnimationAction.ROTATE_INVERTED ||
                    action == AnimationAction.FLIP_VERTICAL ||
                    action == AnimationAction.FLIP_HORIZONTAL) {

                // Progress 50 with amount 100 gives 50, which becomes 180 degrees after the 3.6
                // factor.
                float amounts = (progress / 100.0f) * amount;
                amounts *= 3.6f;

                if (action == AnimationAction.FLIP_HORIZONTAL) {
                    transform.rotate3D(amounts, 0, 0, x, y);
                } else if (action == AnimationAction.FLIP_VERTICAL) {
                    transform.rotate3D(0, amounts, 0, x, y);
                } else {
                    if (action == AnimationAction.ROTATE_INVERTED) {
                        amounts = -amounts;
                    }
                    transform.rotate(amounts, x, y);
                }

            } else if (action == AnimationAction.ADVANCED && animator != null) {
                // Passes the direction field as is; it is 0 while no timed run is active.
                animator.apply(transform, x, y, (progress / 100.0f) * amount, direction);
            }
        } else if (action.isFade() || action.hasFilter()) {
            float desiredAlpha = (progress / 100.0f) * amount;
            // Unlike the scroll and gyro paths, the plain FADE and COLOR are flipped here: with
            // amount 100 and progress 100, FADE gives alpha 0 and FADE_INVERTED gives 100.
            if (action == AnimationAction.FADE || action == AnimationAction.COLOR) {
                desiredAlpha = 100.0f - desiredAlpha;
            }
            if (action.isFade()) {
                transform.setAlpha(desiredAlpha);
            } else {
                transform.applyFilter(filter, desiredAlpha);
            }
        }
    }

    /**
     * Applies a timed (looping/switch/trigger) animation to a view
     *
     * @param transform the ViewTransform
     * @param view      the view
     */
    private void applyTimed(ViewTransform transform, View view) {
        // Progress is recalculated only while running; when stopped, the last progress is applied
        // again so the end pose persists.
        if (direction != 0) {
            long currentTime = System.currentTimeMillis();
            // With duration 10 and delay 5, progress stays 0 for the first 500 ms, then rises 1
            // point per 10 ms and reaches 100 at 1500 ms.
            long diff = currentTime - (startTime + (int) (delay * 100f));
            progress = MathUtils.clamp(0.0f, 100.0f, ((100.0f / (duration * 100.0f)) * diff));
            // A backward run reads the same clock as 100 minus progress, which setDirection keeps
            // continuous when reversing.
            if (direction == -1) {
                progress = 100.0f - progress;
            }
            // After a full cycle, LOOP_2W reverses, LOOP_FW runs forward again, other loop types
            // keep their direction, and non-loop types stop with progress left at its end value.
            if (currentTime - startTime > getCycleLength()) {
                if (type.isLoop()) {
                    if (type == AnimationType.LOOP_2W) {
                        direction = -direction;
                    } else if (type == AnimationType.LOOP_FW) {
                        direction = 1;
                    }
                    // Realigns the clock to a cycle boundary so the next cycle starts from
                    // progress 0 in its direction.
                    resetStartTime();
                } else {
                    direction = 0;
                }
            }
        }

        // The ease curve reshapes progress and sees the direction, so forward and backward runs
        // can use different curves.
        applyProgress(transform, view, ease.apply(progress, direction));
    }

    /**
     * Applies a movement of a view depending on the gyroscope
     *
     * @param transform the ViewTransform
     * @param view      the view to transform
     */
    private void applyGyro(ViewTransform transform, View view) {
        KContext.RenderState state = context.getRenderState();

        if (action == AnimationAction.SCROLL || action == AnimationAction.SCROLL_INVERTED) {
            // Each unit of sensor reading moves screenSize / 360 pixels: a reading of 90 on a size
            // of 1080 gives 270 before speed.
            float mx = ((float) state.getScreenSize() / 360.0f);
            float x = 0;
            float y = 0;
            switch (axis) {
                case XY:
                    x = mx * state.getGyroX();
                    y = mx * state.getGyroY();
                    break;
                case X:
                    x = mx * state.getGyroX();
                    break;
                // Y, Z and COMPASS feed only the horizontal offset; only XY produces vertical
                // movement.
                case Y:
                    x = mx * state.getGyroY();
                    break;
                case Z:
                    x = mx * state.getGyroZ();
                    break;
                case COMPASS:
                    x = mx * state.getCompassRotation();
                    break;
            }
            x /= 100.0f / speed;
            y /= 100.0f / speed;
            if (limit > 0) {
                float maxLimit = (float) context.scale(limit);
                x = MathUtils.clamp(-maxLimit, maxLimit, x);
                y = MathUtils.clamp(-maxLimit, maxLimit, y);
            }
            // Inverting after clamping keeps the limit symmetric.
            if (action == AnimationAction.SCROLL_INVERTED) {
                x = -x;
                y = -y;
            }
            if (angle != 0) {
                // Both components are mixed using the angle; with angle 0 the readings are used as
                // they are.
                double angleRads = Math.toRadians(angle);
                transform.translate((float) (x * Math.cos(angleRads) + y * Math.sin(angleRads)),
                        (float) (x * Math.sin(angleRads) + y * Math.cos(angleRads)));
            } else {
                transform.translate(x, y);
            }

        } else if (action.hasGravity()) {

            anchor.getAnchor(state, view, anchorPoint, false);
            int x = anchorPoint.x;
            int y = anchorPoint.y;

            if (action.isScale()) {
                // The average reading after speed is clamped to 0..180, and 10/18 maps 180 to a
                // 100-point drop, so a reading of 90 scales the view to 50 percent.
                float ts = MathUtils.clamp(0f, 180f, Math.abs(axis.getAverage(state)) / (100f / speed));
                applyScale(transform, 100.0f - ts * (10f / 18f), x, y);
            } else if (action == AnimationAction.ROTATE ||
                    action == AnimationAction.ROTATE_INVERTED ||
                    action == AnimationAction.FLIP_VERTICAL ||
                    action == AnimationAction.FLIP_HORIZONTAL) {

                // Degrees follow the reading but stay within plus or minus 1.8 times amount;
                // amount 100 allows up to 180 either way.
                float degrees = MathUtils.clamp(-amount * 1.8f, amount * 1.8f, axis.getAverage(state) / (100f / speed));

                if (action == AnimationAction.FLIP_HORIZONTAL) {
                    transform.rotate3D(degrees, 0, 0, x, y);
                } else if (action == AnimationAction.FLIP_VERTICAL) {
                    transform.rotate3D(0, degrees, 0, x, y);
                } else {
                    if (action == AnimationAction.ROTATE_INVERTED) {
                        degrees = -degrees;
                    }
                    transform.rotate(degrees, x, y);
                }
            } else if (action == AnimationAction.ADVANCED && animator != null) {
                // This local shadows the amount field; the reading is clamped to plus or minus 100
                // and split into magnitude and sign for the animator.
                float amount = MathUtils.clamp(-100f, 100f, axis.getAverage(state) / (100f / speed));
                animator.apply(transform, x, y, Math.abs(amount), amount > 0 ? 1 : -1);
            }
        } else if (action.isFade() || action.hasFilter()) {

            // Same mapping as the scale branch: a reading of 90 gives alpha 50, and the _INVERTED
            // actions give 100 minus that.
            float ts = MathUtils.clamp(0f, 180f, Math.abs(axis.getAverage(state)) / (100f / speed));
            float desiredAlpha = 100.0f - ts * (10f / 18f);
            if (action == AnimationAction.FADE_INVERTED || action == AnimationAction.COLOR_INVERTED) {
                desiredAlpha = 100.0f - desiredAlpha;
            }
            if (action.isFade()) {
                transform.setAlpha(desiredAlpha);
            } else {
                transform.applyFilter(filter, desiredAlpha);
            }
        }
    }

    /**
     * Applies a animator to a view depending on the audio amplitude
     *
     * @param transform the ViewTransform
     * @param view      the view to transform
     */
    private void applyVisualizer(ViewTransform transform, View view) {
        Visualizer2 visualizer = context.getRenderState().getVisualizerValue();
        // Without a visualizer value the transform is left untouched for this frame.
        if (visualizer != null) {
            // The bar level is multiplied by 100 to become progress, so a level of 0.5 gives the
            // same pose as timed progress 50.
            applyProgress(transform, view, (float)(visualizer.getBarLevel(vbarIndex, vbars) * 100f));
        }
    }

    /**
     * Aligns the animation start time to the beginning of the current cycle
     */
    private void resetStartTime() {
        long currentTime = System.currentTimeMillis();
        // With a 1500 ms cycle and a time 200 ms past a multiple of 1500, startTime lands 200 ms
        // back. getCycleLength is at least 1, so the modulo never divides by zero.
        startTime = currentTime - (currentTime % (long) getCycleLength());
    }

    /**
     * @return get the Animation action
     */
    public AnimationAction getAction() {
        return action;
    }

    /**
     * @return get the Animation type
     */
    public AnimationType getType() {
        return type;
    }

    /**
     * @return get the total cycle duration
     */
    private float getCycleLength() {
        // Delay plus duration in milliseconds: delay 5 and duration 10 give 1500. The floor of 1
        // covers zero or negative settings.
        return Math.max(1, (delay + duration) * 100f);
    }

    /**
     * Checks if we have a specific toggle
     *
     * @param name   the toggle name
     * @param toggle the specific toggle
     * @return true if the toggle is present
     */
    private boolean hasToggle(String name, int toggle) {
        // A missing name reads as 0, which fails any non-zero mask; a null toggle object fails
        // every check.
        return internalToggles != null && (JsonUtils.getInt(internalToggles, name, 0) & toggle) == toggle;
    }

    /**
     * Adds update and feature flags dependencies
     *
     * @param updateFlags  the update flags
     * @param featureFlags the feature flags
     */
    public void addUpdateFlags(UpdateFlags updateFlags, FeatureFlags featureFlags) {
        // These two flags are added for every type.
        updateFlags.add(1048576L);
        updateFlags.add(524288L);
        // A SWITCH depends on whatever its trigger global depends on; without globals nothing
        // extra is added.
        if (type == AnimationType.SWITCH && !TextUtils.isEmpty(trigger)) {
            GlobalsContext globals = context.getGlobals();
            if (globals != null) {
                updateFlags.merge(globals.getUpdateFlags(trigger));
                featureFlags.merge(globals.getFeatureFlags(trigger));
            }
        } else if (type.isLoop()) {
            updateFlags.add(8L);
        } else if (type == AnimationType.VISIBILITY || type == AnimationType.UNLOCK) {
            updateFlags.add(8L);
        } else if (type == AnimationType.FORMULA) {
            // prepareFormula runs first so the formula exists and holds the current source before
            // its flags are read.
            prepareFormula();
            updateFlags.merge(formula.getUpdateFlags());
            featureFlags.merge(formula.getFeatureFlags());
        }
        // Dependencies of internal formulas are merged for every type, since any of them can
        // change settings when updates arrive.
        if (internalFormulas != null) {
            for (Expression formula : internalFormulas.values()) {
                updateFlags.merge(formula.getUpdateFlags());
                featureFlags.merge(formula.getFeatureFlags());
            }
        }
    }

    /**
     * @return true if an animation is running
     */
    public boolean isRunning() {
        // A stopped animation can still hold a non-zero progress and keep applying it.
        return direction != 0;
    }

    /**
     * Encode the AnimationModule into a valid JSON object
     *
     * @return JsonObject
     */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        // type is always written, via toString; numeric values are written only when they differ
        // from the constructor defaults.
        json.addProperty("type", type.toString());
        JsonUtils.putEnum("action", action, json);
        JsonUtils.putEnum("rule", rule, json);
        JsonUtils.putEnum("center", center, json);
        JsonUtils.putEnum("anchor", anchor, json);
        JsonUtils.putEnum("axis", axis, json);
        JsonUtils.putEnum("ease", ease, json);
        JsonUtils.putEnum("mode", mode, json);
        JsonUtils.putEnum("filter", filter, json);
        JsonUtils.putEnum("vbars", VisualizerBars.fromInt(vbars), json);
        if (vbarIndex != 0) {
            json.addProperty("vbaridx", vbarIndex);
        }
        if (animator != null) {
            json.add("animator", animator.toJson());
        }

        if (speed != 100) {
            json.addProperty("speed", speed);
        }
        if (amount != 100) {
            json.addProperty("amount", amount);
        }
        if (angle != 0) {
            json.addProperty("angle", angle);
        }
        if (duration != 10) {
            json.addProperty("duration", duration);
        }
        if (delay != 0) {
            json.addProperty("delay", delay);
        }
        if (limit != 0) {
            json.addProperty("limit", limit);
        }
        if (!TextUtils.isEmpty(trigger)) {
            json.addProperty("trigger", trigger);
        }
        if (!TextUtils.isEmpty(formulaText)) {
            json.addProperty("formula", formulaText);
        }
        // Fields are written as they currently stand, so settings changed by internal overrides
        // appear here; formulas are written from their source text.
        if (internalToggles != null && internalToggles.size() > 0) {
            json.add("internal_toggles", internalToggles);
        }
        if (internalFormulas != null && internalFormulas.size() > 0) {
            JsonObject formulasObj = new JsonObject();
            for (String key : internalFormulas.keySet()) {
                Expression expr = internalFormulas.get(key);
                if (expr != null) {
                    formulasObj.addProperty(key, expr.getSource().toString());
                }
            }
            json.add("internal_formulas", formulasObj);
        }
        return json;
    }

    /**
     * Toggles the current direction
     */
    public void toggleDirection() {
        // The timestamp makes updateAnimation return false for one cycle length, so trigger checks
        // cannot change direction during that time.
        this.lastToggleTime = System.currentTimeMillis();
        // A stopped or backward animation starts forward; only a forward one reverses.
        if (this.direction == 1) {
            setDirection(-1);
        } else {
            setDirection(1);
        }
    }

    /**
     * Given some variable updates, check if the trigger changed and initiate animations
     *
     * @param updates the variable update flags
     * @return true if animation has been triggered
     */
    public boolean updateAnimation(UpdateFlags updates) {
        // Skips all trigger handling while the last manual toggle is younger than one cycle.
        if (lastToggleTime != 0 && (System.currentTimeMillis() - lastToggleTime < getCycleLength())) {
            return false;
        }
        if (updateFlags.matchesAny(updates)) {
            // Overrides are reevaluated before the type is checked, so a formula can switch the
            // type for this very update.
            applyInternalOverrides();

            if (type == AnimationType.SWITCH && !TextUtils.isEmpty(trigger)) {
                GlobalsContext globals = context.getGlobals();
                if (globals != null) {
                    GlobalVar triggerObj = globals.getGlobalVar(trigger);
                    if (triggerObj != null) {
                        // A truthy global targets progress 100, otherwise 0; a missing global
                        // falls through to return false.
                        return changeDirection(triggerObj.isTruthy(context) ? 100 : 0);
                    }
                }
            } else if (type == AnimationType.VISIBILITY) {
                KContext.RenderState state = context.getRenderState();
                // Targets 100 when the view is not visible, or when it is not interactive on a
                // build that does not show content while non-interactive; otherwise it heads back
                // to 0.
                return changeDirection(!state.hasFlag(KContext.RenderFlag.VISIBLE) || (!BuildEnv.showsWhenNonInteractive() && !state.hasFlag(KContext.RenderFlag.INTERACTIVE)) ? 100 : 0);
            } else if (type == AnimationType.UNLOCK) {
                KContext.RenderState state = context.getRenderState();
                return changeDirection(!state.hasFlag(KContext.RenderFlag.INTERACTIVE) ? 100 : 0);
            } else if (type.isLoop()) {
                // A loop is only started here; once running, applyTimed keeps it cycling and this
                // branch returns false.
                if (direction == 0) {
                    this.direction = 1;
                    resetStartTime();
                    return true;
                }
            } else if (type == AnimationType.FORMULA) {
                prepareFormula();
                // This local shadows the formulaText field; the result is trimmed and lowercased,
                // so "B" and " b " count as "b".
                String formulaText = StringUtils.lowerCase(StringUtils.trim(formula.evaluate()));

                if (TextUtils.isEmpty(formulaText) || formulaText.equals("0") || formulaText.equals("b")) {
                    return changeDirection(0);
                } else if (formulaText.equals("r")) {
                    // An "r" result resets: with direction 0 and progress 0 nothing animates, and
                    // startTime sits one cycle back.
                    this.startTime = System.currentTimeMillis() - (long) getCycleLength();
                    this.progress = 0;
                    this.direction = 0;
                    return false;
                }
                // Any other non-empty result, such as "1" or "true", targets full progress.
                return changeDirection(100);
            }
        }

        return false;
    }

    /**
     * Changes the direction of the animation based on desired progress
     *
     * @param newProgress the desired progress
     * @return true if the direction has actually changed
     */
    private boolean changeDirection(int newProgress) {
        // Progress above the target means running backwards; at or below it, forwards.
        int newDirection = progress > newProgress ? -1 : 1;
        // Nothing changes when already moving that way or already at the target: progress 100 with
        // target 100 returns false, as does progress 40 moving forward towards 100.
        if (direction != newDirection && progress != newProgress) {
            setDirection(newDirection);
            return true;
        }
        return false;
    }

    /**
     * Changes the direction of the current animation, taking care to keep progress.
     * @param newDirection the new direction
     */
    private void setDirection(int newDirection) {
        // Starting from a stop begins a fresh cycle now.
        if (this.direction == 0) {
            startTime = System.currentTimeMillis();
        } else if (this.direction != newDirection) {
            // Mirrors elapsed time: with a 1000 ms cycle, 300 ms into a forward run (progress 30),
            // startTime moves so 700 ms have elapsed, which backwards reads as 100 - 70 = 30, so
            // the view does not jump.
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - startTime;
            startTime = System.currentTimeMillis() - (long) (getCycleLength() - diff);
        }
        this.direction = newDirection;
    }

    /**
     * Creates the formula expression if needed and sets its source text
     */
    private void prepareFormula() {
        if (formula == null) {
            formula = new Expression(context);
        }
        // The source is set again on every call, so a changed formulaText takes effect at once;
        // the Expression object itself is reused.
        formula.setExpression(formulaText);
    }

    /**
     * Helper function to apply scale animations based on progres and center
     * @param transform the view transform
     * @param progress the progress of the animation
     * @param x the center x
     * @param y the center y
     */
    private void applyScale(ViewTransform transform, float progress, int x, int y) {
        // progress here is a percentage of full size: 50 gives scale 0.5.
        if (action == AnimationAction.SCALE) {
            float scale = progress / 100.0f;
            transform.scale(scale, scale, x, y);
        } else if (action == AnimationAction.SCALE_X) {
            transform.scale(progress / 100.0f, 1, x, y);
        } else if (action == AnimationAction.SCALE_Y) {
            transform.scale(1, progress / 100.0f, x, y);
        } else if (action == AnimationAction.SCALE_INVERTED) {
            // Progress 100 gives 1 and progress 0 gives 15, so lower values enlarge the view.
            // Scale actions not listed here leave the transform unchanged.
            float scale = INVERTED_SCALE_MAX - ((INVERTED_SCALE_MAX - 1) * progress / 100.0f);
            transform.scale(scale, scale, x, y);
        }
    }

    /**
     * Each setting is replaced by its formula result when a formula of that name exists; settings
     * without a formula keep their current value.
     */
    private void applyInternalOverrides() {
        if (internalFormulas != null) {
            type = readEnum(AnimationType.class, "type", type);
            action = readEnum(AnimationAction.class, "action", action);
            rule = readEnum(AnimationRule.class, "rule", rule);
            center = readEnum(AnimationCenter.class, "center", center);
            anchor = readEnum(AnimationAnchor.class, "anchor", anchor);
            axis = readEnum(AnimationAxis.class, "axis", axis);
            ease = readEnum(AnimationEase.class, "ease", ease);
            mode = readEnum(AnimationMode.class, "mode", mode);
            filter = readEnum(AnimationFilter.class, "filter", filter);
            // vbars is passed as its enum so the fallback round-trips through fromInt and bars().
            vbars = readEnum(VisualizerBars.class, "vbars", VisualizerBars.fromInt(vbars)).bars();
            // vbaridx goes through readFloat and is truncated, so 2.9 becomes 2.
            vbarIndex = (int) readFloat("vbaridx", vbarIndex);
            speed = readFloat("speed", speed);
            amount = readFloat("amount", amount);
            angle = readFloat("angle", angle);
            duration = readFloat("duration", duration);
            delay = readFloat("delay", delay);
            limit = readFloat("limit", limit);
            trigger = readString("trigger", trigger);
        }
    }

    private <T extends Enum<T>> T readEnum(Class<T> type, String property, T notAvailable) {
        if (internalFormulas != null && internalFormulas.containsKey(property)) {
            try {
                // The result is trimmed and uppercased with Locale.ROOT to match constant names,
                // so " scale " selects SCALE; a name with no constant or a null result returns
                // notAvailable.
                return Enum.valueOf(type, internalFormulas.get(property).evaluate().trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException|NullPointerException ignore) { }
        }
        return notAvailable;
    }

    private float readFloat(String property, float notAvailable) {
        if (internalFormulas != null && internalFormulas.containsKey(property)) {
            // Parsing goes through MathUtils.parseFloat with the current value as its fallback.
            return MathUtils.parseFloat(internalFormulas.get(property).evaluate(), notAvailable);
        }
        return notAvailable;
    }

    private String readString(String property, String notAvailable) {
        if (internalFormulas != null && internalFormulas.containsKey(property)) {
            // Returns the raw evaluation, untrimmed, as the new value.
            return internalFormulas.get(property).evaluate();
        }
        return notAvailable;
    }
}
