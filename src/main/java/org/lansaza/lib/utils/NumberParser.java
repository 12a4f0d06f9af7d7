/*
 * Parses trimmed text with Double.parseDouble, which ignores the device locale, and narrows whole
 * values in int range to Integer.
 */
package org.lansaza.lib.utils;

import androidx.annotation.NonNull;

/**
 * Parses the numbers written in formulas and settings, always with a '.' as the decimal point
 * whatever the device locale.
 */
public class NumberParser {

    private NumberParser() {
    }

    /**
     * Surrounding whitespace is ignored. Throws NumberFormatException when the text is not a
     * number.
     */
    public static double parseDouble(@NonNull String text) {
        return Double.parseDouble(text.trim());
    }

    /**
     * Whole numbers within the int range give an Integer, anything else a Double: "4" gives 4 and
     * "2.5" gives 2.5.
     */
    @NonNull
    public static Number parse(@NonNull String text) {
        double value = parseDouble(text);
        // "3e9" is a whole number but above Integer.MAX_VALUE, so it stays the Double 3.0E9.
        if (value % 1 == 0 && value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE) {
            return (int) value;
        }
        return value;
    }
}
