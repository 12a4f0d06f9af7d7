/*
 * Lists the color filters a bitmap can get and tells which of them need an amount or a color
 * setting.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Color filter applied to a bitmap
 */
public enum BitmapColorFilter implements OptionLabel {
    NONE,
    DESATURATE,
    INVERT,
    SEPIA,
    ALPHA,
    TINT,
    SATURATE,
    CONTRAST;

    /**
     * @return true if the filter takes an amount (0 to 100)
     */
    public boolean hasAmount() {
        return this == DESATURATE || this == ALPHA || this == TINT || this == SATURATE || this == CONTRAST;
    }

    /**
     * @return true if the filter takes a color
     */
    public boolean hasColor() {
        // TINT is the only filter that needs both an amount and a color. NONE, INVERT and SEPIA
        // need neither.
        return this == TINT;
    }
}
