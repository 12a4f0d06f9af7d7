/*
 * Picks the effect drawn behind an overlap layer and tells which settings it needs. Every effect
 * except NONE has a foreground color and a blur radius.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Effect drawn behind an overlap layer
 */
public enum LayerFx implements OptionLabel {
    NONE,
    DROP_SHADOW,
    GLOW,
    EMBOSS;

    public boolean hasFgColor() {
        return this != NONE;
    }

    public boolean hasBgColor() {
        // EMBOSS alone also takes a background color, and GLOW has no distance.
        return this == EMBOSS;
    }

    /**
     * @return true if the effect has a blur radius
     */
    public boolean hasRadius() {
        return this != NONE;
    }

    /**
     * @return true if the effect has a distance and a direction
     */
    public boolean hasDistance() {
        return this == DROP_SHADOW || this == EMBOSS;
    }
}
