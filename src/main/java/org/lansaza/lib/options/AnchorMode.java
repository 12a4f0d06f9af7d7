/*
 * Maps each anchor point of a parent to a fixed set of Android Gravity flags. Each value combines
 * a vertical and a horizontal flag by bitwise OR, so one int places the module on both axes.
 */
package org.lansaza.lib.options;

import android.view.Gravity;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Point of the parent a module is anchored to
 */
public enum AnchorMode implements OptionLabel {
    CENTER(Gravity.CENTER),
    TOP_LEFT(Gravity.TOP | Gravity.LEFT),
    TOP(Gravity.TOP | Gravity.CENTER_HORIZONTAL),
    TOP_RIGHT(Gravity.TOP | Gravity.RIGHT),
    LEFT(Gravity.LEFT | Gravity.CENTER_VERTICAL),
    RIGHT(Gravity.RIGHT | Gravity.CENTER_VERTICAL),
    BOTTOM_LEFT(Gravity.BOTTOM | Gravity.LEFT),
    BOTTOM(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL),
    BOTTOM_RIGHT(Gravity.BOTTOM | Gravity.RIGHT);

    /**
     * Set once per constant and returned unchanged. CENTER alone already covers both axes.
     */
    private final int gravity;

    AnchorMode(int gravity) {
        this.gravity = gravity;
    }

    /**
     * @return the android Gravity flags of this anchor
     */
    public int toAndroidGravity() {
        return gravity;
    }
}
