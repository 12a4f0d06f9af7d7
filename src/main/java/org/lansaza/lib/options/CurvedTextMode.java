/*
 * Picks how curved text sits on its circle. FIT_TO_WIDTH alone takes a width, FIXED_SPACING alone
 * takes a spacing, and NORMAL takes neither.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How a curved text is laid on its circle
 */
public enum CurvedTextMode implements OptionLabel {
    NORMAL,
    FIT_TO_WIDTH,
    FIXED_SPACING;

    public boolean hasWidth() {
        return this == FIT_TO_WIDTH;
    }

    public boolean hasSpacing() {
        return this == FIXED_SPACING;
    }
}
