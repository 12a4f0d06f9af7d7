/*
 * Rounds half up in decimal, then drops trailing zeros. NaN and infinities skip rounding and are
 * written as Java prints them.
 */
package org.lansaza.time.text;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Writes a number for display with at most a given count of decimals and no trailing zeros:
 * 20 gives "20", 1.25 with 1 decimal gives "1.3".
 */
public final class FloatFormatter {

    private FloatFormatter() {
    }

    public static String format(float value, int decimals) {
        if (Float.isNaN(value) || Float.isInfinite(value)) {
            return String.valueOf(value);
        }
        // Rounds the decimal text that Float.toString gives rather than the float's binary value.
        // A negative decimals count rounds to tens or more: 1234 with -1 gives "1230".
        BigDecimal number = new BigDecimal(Float.toString(value)).setScale(decimals, RoundingMode.HALF_UP);
        // A zero result, such as 0.04 at 1 decimal, is written "0" directly instead of going
        // through stripTrailingZeros.
        return number.signum() == 0 ? "0" : number.stripTrailingZeros().toPlainString();
    }
}
