/*
 * Lists the shapes a shape module can draw, and tells which sizing, corner and angle options each
 * shape takes.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Shape drawn by a shape module; PATH draws a path formula
 */
public enum Shape implements OptionLabel {
    CIRCLE,
    OVAL,
    RECT,
    SQUARE,
    TRIANGLE,
    RTRIANGLE,
    EXAGON,
    SLICE,
    ARC,
    PATH;

    /**
     * @return true if the shape only has a width (its height follows)
     */
    public boolean isSymmetric() {
        // RTRIANGLE, OVAL, RECT and PATH are left out, so only they take a height of their own.
        return this == CIRCLE || this == SQUARE || this == TRIANGLE || this == EXAGON
                || this == SLICE || this == ARC;
    }

    public boolean hasRoundedCorners() {
        return this == RECT || this == SQUARE;
    }

    public boolean hasAngle() {
        return this == SLICE || this == ARC;
    }
}
