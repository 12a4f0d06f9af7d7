package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * What drives an animation
 */
public enum AnimationType implements OptionLabel {
    DISABLED,
    SCROLL,
    SCROLL_Y,
    GYRO,
    VISUALIZER,
    SWITCH,
    VISIBILITY,
    UNLOCK,
    LOOP_2W,
    LOOP_FW,
    FORMULA;

    /**
     * @return true if the home screen scroll drives the animation
     */
    public boolean isScroll() {
        return this == SCROLL || this == SCROLL_Y;
    }

    /**
     * @return true if the animation loops: LOOP_2W goes back and forth, LOOP_FW restarts forward
     */
    public boolean isLoop() {
        return this == LOOP_2W || this == LOOP_FW;
    }
}
