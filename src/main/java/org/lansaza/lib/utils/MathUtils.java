/*
 * Static numeric helpers: wrapping modulo, clamping, Euclidean distance, minimum and maximum over
 * arrays, parsing with defaults, zero padding, rounding, the most frequent list value and
 * boxed-number conversions. The parse helpers first screen text with checkNumeric, a character
 * scanner. Text the scanner rejects yields the default without NumberParser being called.
 */
package org.lansaza.lib.utils;

import java.util.Collections;
import java.util.List;

import org.lansaza.lib.KLog;

public class MathUtils {
    private static final String TAG = KLog.tagFor(MathUtils.class);

    public static int floorMod(int _int, int mod) {
        // Java's % keeps the sign of the dividend, so a negative remainder is shifted up.
        // floorMod(-3, 5) gives -3 + 5 = 2, and a zero mod throws ArithmeticException.
        int r = _int % mod;
        return r < 0 ? r + mod : r;
    }

    public static float clampFloat(float min, float max, float _float) {
        // The argument order is min, max, value; if min exceeds max, the result is always min.
        return Math.max(min, Math.min(max, _float));
    }

    public static int clampInt(int min, int max, int _int) {
        return Math.max(min, Math.min(max, _int));
    }

    public static float clamp(float min, float max, float value) {
        return clampFloat(min, max, value);
    }

    public static double distance(float x1, float y1, float x2, float y2) {
        // Straight-line distance, e.g. (0,0) to (3,4) is 5.
        return Math.abs(Math.sqrt(Math.pow(x1 - x2, 2) + Math.pow(y1 - y2, 2)));
    }

    public static boolean isNumber(Object value) {
        // True for any boxed numeric type such as Integer, Double or BigDecimal; false for null.
        return value != null && Number.class.isAssignableFrom(value.getClass());
    }

    public static boolean isNumeric(String text) {
        return checkNumeric(text, false);
    }

    /**
     * Scans the trimmed text, allowing a sign only at index 0 and otherwise only digits and '.'; a
     * second '.' after one that followed a digit rejects it. '-12.5' and ' 42 ' pass; '+', '1.2.3'
     * and '1e5' fail.
     */
    private static boolean checkNumeric(String text, boolean isdouble) {
        if (text == null) {
            return false;
        }
        text = text.trim();
        if (text.isEmpty()) {
            return false;
        }
        boolean point_found = false;
        boolean digits_found = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (0 == i && ('-' == c || '+' == c)) {
                // A lone sign has no digits, so it is rejected instead of being skipped.
                if (text.length() == 1) {
                    return false;
                }
                continue;
            }
            if (!digits_found && Character.isDigit(c)) {
                digits_found = true;
            } else if (digits_found && !point_found && c == '.') {
                point_found = true;
            } else if (point_found && c == '.') {
                return false;
            }

            if (!Character.isDigit(c) && c != '.') {
                return false;
            }
        }
        // With isdouble set, a '.' must also have been seen.
        return !isdouble || point_found;
    }

    public static double maxDouble(double[] a) {
        // Starting at -Double.MAX_VALUE means an empty array returns that value, and any NaN
        // element makes the result NaN.
        double d = -Double.MAX_VALUE;
        for (double v : a) {
            d = Math.max(v, d);
        }
        return d;
    }

    public static float maxFloat(float... a) {
        float f = -Float.MAX_VALUE;
        for (float v : a) {
            f = Math.max(v, f);
        }
        return f;
    }

    /**
     * Distance to the farthest of the four corners of a w by h box: centre (1,1) in a 4x2 box
     * gives about 3.16, to (4,0) or (4,2).
     */
    public static double maxDistance(float cx, float cy, float w, float h) {

        return Math.max(Math.max(distance(cx, cy, 0, 0), distance(cx, cy, w, 0)),
                Math.max(distance(cx, cy, 0, h), distance(cx, cy, w, h)));
    }

    public static double minDouble(double[] a) {
        double d = Double.MAX_VALUE;
        for (double v : a) {
            d = Math.min(v, d);
        }
        return d;
    }

    public static float minFloat(float... a) {
        float f = Float.MAX_VALUE;
        for (float v : a) {
            f = Math.min(v, f);
        }
        return f;
    }

    /**
     * Pads with zeros up to len and never truncates: padLeft(7, 3) is '007' and padLeft(1234, 3)
     * is '1234'.
     */
    public static String padLeft(long value, int len) {
        String src = "" + value;
        StringBuilder sb = new StringBuilder();
        for (int n = len - src.length(); n > 0; n--) {
            sb.append('0');
        }
        sb.append(src);
        return sb.toString();
    }

    public static float parseFloatOr(String value, float defVal) {
        if (value == null || value.isEmpty() || !isNumeric(value)) {
            return defVal;
        }
        try {
            // The catch covers text the scanner accepted but NumberParser still rejects.
            return (float) NumberParser.parseDouble(value);
        } catch (NumberFormatException ex) {
            return defVal;
        }
    }

    public static float parseFloat(String value, float defVal) {
        return parseFloatOr(value, defVal);
    }

    /**
     * Integer, Double and Float convert directly, truncating toward zero. Any other argument must
     * be a String, because it is cast before parsing.
     */
    public static int toInt(Object obj) {
        if (obj instanceof Integer) {
            return (int) obj;
        }
        if (obj instanceof Double) {
            return ((Double) obj).intValue();
        }
        if (obj instanceof Float) {
            return ((Float) obj).intValue();
        }
        return Double.valueOf(NumberParser.parseDouble((String) obj)).intValue();
    }

    public static Long toUnsignedLong(int value) {
        // Keeps only the low 32 bits, so -1 becomes 4294967295.
        return value & 0xffffffffL;
    }

    public static int parseIntOr(String value, int defVal) {
        if (value == null || value.isEmpty() || !isNumeric(value)) {
            return defVal;
        }
        try {
            // Parses as a double, then truncates toward zero: '3.9' gives 3 and '-3.9' gives -3.
            return (int) NumberParser.parseDouble(value);
        } catch (NumberFormatException ex) {
            return defVal;
        }
    }

    public static int parseInt(String value) {
        return parseIntOr(value, 0);
    }

    /**
     * Sorts the caller's list in place, then counts runs of equal values, keeping the first
     * longest run on ties. [3,1,3,1] becomes [1,1,3,3] and returns 1; null or empty returns 0.
     */
    public static int mode(List<Integer> a) {
        if (a == null || a.isEmpty()) {
            return 0;
        }
        int mode = 0;
        int maxCount = 1;
        int currentCount = 1;
        Collections.sort(a);
        int currentCandidat = a.get(0);
        mode = a.get(0);
        for (int i = 1; i < a.size(); i++) {
            if (a.get(i) == currentCandidat) {
                currentCount++;
            } else {
                if (currentCount > maxCount) {
                    mode = a.get(i - 1);
                    maxCount = currentCount;
                }
                currentCount = 1;
                currentCandidat = a.get(i);
            }
        }
        if (currentCount > maxCount) {
            mode = a.get(a.size() - 1);
        }
        return mode;
    }

    public static double round(double value, int precision) {
        // Scales by 10^precision, rounds half up and scales back: round(2.346, 2) goes 234.6 to
        // 235 to 2.35.
        return (double) Math.round(value * Math.pow(10, precision)) / Math.pow(10, precision);
    }

    public static float sumRange(float[] a, int start, int end) {
        float sum = 0;
        // Sums a[start] through a[end-1]; end is exclusive.
        for (int i = start; i < end; i++) {
            sum += a[i];
        }
        return sum;
    }

    public static Double toDouble(Number number) {
        if (number instanceof Double) {
            return (Double) number;
        } else if (number instanceof Float) {
            return new Double(((Float) number).doubleValue());
        } else if (number instanceof Integer) {
            return new Double(((Integer) number) * 1.0);
        } else if (number instanceof Long) {
            return new Double(((Long) number) * 1.0);
        }

        // Only Double, Float, Integer and Long are converted; any other Number is logged and gives
        // 0.0.
        KLog.error(TAG, "Invalid data type " + number.getClass());
        return 0.0d;
    }

}
