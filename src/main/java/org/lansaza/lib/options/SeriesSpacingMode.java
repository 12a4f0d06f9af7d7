/*
 * FIXED has both a size and a spacing, AUTO_SIZE lacks a size and AUTO_SPACING a spacing, so the
 * two checks are never both false.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How the items of a series are spaced: both size and spacing given, or one of them computed
 */
public enum SeriesSpacingMode implements OptionLabel {
    FIXED,
    AUTO_SIZE,
    AUTO_SPACING;

    public boolean hasSize() {
        return this != AUTO_SIZE;
    }

    public boolean hasSpacing() {
        return this != AUTO_SPACING;
    }
}
