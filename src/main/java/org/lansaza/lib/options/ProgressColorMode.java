/*
 * Tells which color settings each coloring uses. FLAT uses one color, GRADIENT a first and a
 * second, and MULTI only per-item colors.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Coloring of a progress: one color, a gradient to a second color, or one color per item
 */
public enum ProgressColorMode implements OptionLabel {
    FLAT,
    GRADIENT,
    MULTI;

    public boolean hasFGColor() {
        return this != MULTI;
    }

    public boolean hasGradientColor() {
        return this == GRADIENT;
    }

    public boolean hasMultiColor() {
        return this == MULTI;
    }
}
