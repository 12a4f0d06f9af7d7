/*
 * Parses the steps of an advanced animation from JSON, keeps them sorted by position and applies
 * them to a view transform at a given progress. The constructor drops elements Gson rejects and
 * sorts the rest once; apply depends on that order in its scan. For each property, apply finds the
 * last step at or before the progress and the first step after it, interpolates between them and
 * maps the result onto the transform. toJson writes the sorted steps back.
 */
package org.lansaza.lib.animator;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.lansaza.lib.options.AnimatorProperty;
import org.lansaza.lib.render.view.ViewTransform;

/**
 * The steps of an advanced animation. At a given progress each property takes the value between
 * the step before (or its rest value) and the step after, eased as the step after says; after the
 * last step it keeps that step's value.
 */
public class AnimatorSet {

    private static final String TAG = KLog.tagFor(AnimatorSet.class);

    private final KContext context;
    private final List<AnimatorAction> actions = new ArrayList<>();

    public AnimatorSet(KContext context, JsonArray array) {
        this.context = context;
        for (JsonElement element : array) {
            try {
                actions.add(KAppUtils.getGson().fromJson(element, AnimatorAction.class));
            } catch (JsonParseException e) {
                KLog.warn(TAG, "Invalid animator action: " + element);
            }
        }
        // The sort is stable, so steps at equal positions keep their JSON order. apply depends on
        // ascending positions to stop at the first later step.
        Collections.sort(actions, Comparator.comparingInt(AnimatorAction::getPosition));
    }

    /**
     * @param x         pivot x
     * @param y         pivot y
     * @param progress  progress from 0 to 100
     * @param direction 1 forward, -1 backwards
     */
    public void apply(ViewTransform transform, int x, int y, float progress, int direction) {
        // Clamped, so a progress outside 0..100 holds the first or last frame.
        progress = Math.max(0, Math.min(100, progress));
        for (AnimatorProperty property : AnimatorProperty.values()) {
            AnimatorAction from = null;
            AnimatorAction to = null;
            for (AnimatorAction action : actions) {
                if (action.getProperty() != property) {
                    continue;
                }
                // A step exactly at the progress counts as reached, so at its own position its
                // value is used unchanged.
                if (action.getPosition() <= progress) {
                    from = action;
                } else {
                    to = action;
                    break;
                }
            }
            // A property that no step names is left untouched on the transform.
            if (from == null && to == null) {
                continue;
            }
            // Before a property's first step, the value starts from its rest value, e.g. 100 for
            // ALPHA.
            float value = from != null ? from.getValue() : getRestValue(property);
            if (to != null) {
                float start = from != null ? from.getPosition() : 0;
                // The percent of the way between the two steps. With from at 20, to at 60 and
                // progress 30, this gives (30-20)*100/40 = 25. The divisor is never zero, because
                // to lies after the progress and the progress is at or after start.
                float fraction = (progress - start) * 100f / (to.getPosition() - start);
                // The ease turns the fraction into a percent of the change. If it returns 25 while
                // the value goes from 100 to 0, the value becomes 75.
                value += (to.getValue() - value) * to.getEase().apply(fraction, direction) / 100f;
            }
            // After a property's last step, to is null, so that step's value holds.
            apply(transform, property, value, x, y);
        }
    }

    private void apply(ViewTransform transform, AnimatorProperty property, float value, int x, int y) {
        switch (property) {
            case ALPHA:
                transform.setAlpha(value);
                break;
            case SCALE:
                // Scale values are percents, so 100 leaves the size unchanged.
                transform.scale(value / 100f, value / 100f, x, y);
                break;
            case SCALE_X:
                transform.scale(value / 100f, 1, x, y);
                break;
            case SCALE_Y:
                transform.scale(1, value / 100f, x, y);
                break;
            case ROTATE:
                transform.rotate(value, x, y);
                break;
            case ROTATE_X:
                transform.rotate3D(value, 0, 0, x, y);
                break;
            case ROTATE_Y:
                transform.rotate3D(0, value, 0, x, y);
                break;
            case OFFSET_X:
                // Offsets go through context.scale before translating.
                transform.translate((float) context.scale(value), 0);
                break;
            case OFFSET_Y:
                transform.translate(0, (float) context.scale(value));
                break;
        }
    }

    /**
     * The values that mean no change: 100 for alpha and the scales, 0 for rotations and offsets.
     */
    private static float getRestValue(AnimatorProperty property) {
        switch (property) {
            case ALPHA:
            case SCALE:
            case SCALE_X:
            case SCALE_Y:
                return 100;
            default:
                return 0;
        }
    }

    /**
     * Writes only the steps kept at parse time, in sorted order.
     */
    public JsonArray toJson() {
        JsonArray array = new JsonArray();
        for (AnimatorAction action : actions) {
            array.add(KAppUtils.getGson().toJsonTree(action));
        }
        return array;
    }
}
