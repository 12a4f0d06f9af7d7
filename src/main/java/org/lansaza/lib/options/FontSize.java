/*
 * Picks how a text is sized and which box settings each way needs. SINGLE_FONT_HEIGHT needs none,
 * FIT_TO_WIDTH a width, FIXED_WIDTH a width and max lines, and FIT_TO_BOX a width, a height and
 * max lines.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How the size of a text is set
 */
public enum FontSize implements OptionLabel {
    SINGLE_FONT_HEIGHT,
    FIXED_WIDTH,
    FIT_TO_WIDTH,
    FIT_TO_BOX;

    /**
     * @return true if the text has a width (it wraps or fits into it)
     */
    public boolean hasWidth() {
        return this != SINGLE_FONT_HEIGHT;
    }

    public boolean hasHeight() {
        return this == FIT_TO_BOX;
    }

    public boolean hasMaxLines() {
        return this == FIXED_WIDTH || this == FIT_TO_BOX;
    }
}
