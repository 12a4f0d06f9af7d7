/*
 * Picks which sensor reading from the render state drives a gyroscope animation.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.KContext;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Sensor axis a gyroscope animation follows
 */
public enum AnimationAxis implements OptionLabel {
    XY,
    X,
    Y,
    Z,
    COMPASS;

    /** The reading this axis follows, in degrees; XY averages the x and y tilts. */
    public float getAverage(KContext.RenderState state) {
        switch (this) {
            case XY:
                // Example: an x tilt of 10 and a y tilt of -30 give -10.
                return (state.getGyroX() + state.getGyroY()) / 2f;
            case X:
                return state.getGyroX();
            case Y:
                return state.getGyroY();
            case Z:
                return state.getGyroZ();
            default:
                // COMPASS is the only constant that reaches the default branch.
                return state.getCompassRotation();
        }
    }
}
