/*
 * Holds one animation step as a plain bean that Gson fills from JSON and writes back to it; the
 * copy constructor duplicates all four fields.
 */
package org.lansaza.lib.animator;

import org.lansaza.lib.options.AnimationEase;
import org.lansaza.lib.options.AnimatorProperty;

/**
 * One step of an advanced animation: the value a view property reaches at a position (0 to 100
 * percent) of the animation, eased from the step before. Stored as JSON in the animation's
 * "animator" array.
 */
public class AnimatorAction {

    /**
     * A percent of the animation, compared by AnimatorSet with a progress from 0 to 100.
     */
    private int position = 0;
    private float value = 0;
    private AnimatorProperty property = AnimatorProperty.ALPHA;
    private AnimationEase ease = AnimationEase.NORMAL;

    public AnimatorAction() {
    }

    public AnimatorAction(AnimatorAction source) {
        position = source.position;
        value = source.value;
        property = source.property;
        ease = source.ease;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public AnimatorProperty getProperty() {
        // A property set to null, e.g. by a JSON null, reads as ALPHA, the same value a new step
        // starts with.
        return property != null ? property : AnimatorProperty.ALPHA;
    }

    public void setProperty(AnimatorProperty property) {
        this.property = property;
    }

    public AnimationEase getEase() {
        // A null ease reads as NORMAL, the same value a new step starts with.
        return ease != null ? ease : AnimationEase.NORMAL;
    }

    public void setEase(AnimationEase ease) {
        this.ease = ease;
    }
}
