/*
 * Picks the gradient that fills a module and tells which settings each kind needs.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Gradient filling a module
 */
public enum Gradient implements OptionLabel {
    NONE,
    LINEAR,
    RADIAL,
    SWEEP,
    BITMAP;

    public boolean isBitmap() {
        return this == BITMAP;
    }

    /**
     * @return true if the gradient goes to a second color
     */
    public boolean hasColor() {
        // BITMAP and NONE take no second color, and every predicate here is false for NONE.
        return this == LINEAR || this == RADIAL || this == SWEEP;
    }

    /**
     * @return true if the gradient has a width (linear length or radial radius)
     */
    public boolean hasWidth() {
        // SWEEP takes an offset and a center but no width.
        return this == LINEAR || this == RADIAL;
    }

    public boolean hasOffset() {
        return this == LINEAR || this == SWEEP;
    }

    public boolean hasCenter() {
        return this == RADIAL || this == SWEEP;
    }
}
