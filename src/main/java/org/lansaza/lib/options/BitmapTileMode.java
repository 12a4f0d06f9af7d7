/*
 * Picks how a bitmap gradient covers a module: clamped, repeated, mirrored or stretched. Only
 * stretching needs no width.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How a bitmap gradient fills a module
 */
public enum BitmapTileMode implements OptionLabel {
    CLAMP,
    REPEAT,
    MIRROR,
    STRETCH;

    /**
     * @return true if the bitmap is drawn at a given width (all modes but STRETCH)
     */
    public boolean hasWidth() {
        return this != STRETCH;
    }
}
