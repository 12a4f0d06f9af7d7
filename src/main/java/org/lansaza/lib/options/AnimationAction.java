/*
 * Lists the effects an animation can apply and groups them through predicates that callers use to
 * decide which extra settings an action needs.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * What an animation does to its module
 */
public enum AnimationAction implements OptionLabel {
    SCROLL,
    SCROLL_INVERTED,
    FADE,
    FADE_INVERTED,
    SCALE,
    SCALE_INVERTED,
    SCALE_X,
    SCALE_Y,
    ROTATE,
    ROTATE_INVERTED,
    FLIP_HORIZONTAL,
    FLIP_VERTICAL,
    COLOR,
    COLOR_INVERTED,
    ADVANCED;

    public boolean isScroll() {
        return this == SCROLL || this == SCROLL_INVERTED;
    }

    public boolean isFade() {
        return this == FADE || this == FADE_INVERTED;
    }

    public boolean isScale() {
        return this == SCALE || this == SCALE_INVERTED || this == SCALE_X || this == SCALE_Y;
    }

    /**
     * @return true if the action applies the animation color filter
     */
    public boolean hasFilter() {
        return this == COLOR || this == COLOR_INVERTED;
    }

    /**
     * @return true if the action transforms around an anchor point (scale, rotation, flip, advanced)
     */
    public boolean hasGravity() {
        // The gravity and filter groups never overlap. SCROLL, FADE and their inverted forms
        // belong to neither, so they take no anchor point and no color filter.
        return isScale() || this == ROTATE || this == ROTATE_INVERTED
                || this == FLIP_HORIZONTAL || this == FLIP_VERTICAL || this == ADVANCED;
    }
}
