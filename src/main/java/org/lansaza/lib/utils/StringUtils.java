/*
 * Stateless string helpers for capitalising, joining, repeating, filtering characters and
 * search-and-replace; each method works only on its arguments. capitalizeWords is also used by
 * FileUtils.toDisplayName.
 */
package org.lansaza.lib.utils;

import android.text.TextUtils;

import java.util.EnumSet;

import org.lansaza.lib.options.TextReplaceOptions;

public class StringUtils {

    /**
     * Capitalize first letter only
     */

    public static String capitalize(String line)
    {
        if (TextUtils.isEmpty(line)) {
            return "";
        }
        if (line.length() == 1) {
            return line.toUpperCase();
        }
        return Character.toUpperCase(line.charAt(0)) + line.substring(1);
    }

    /**
     * Capitalize each word
     */

    public static String capitalizeWords(String text) {
        // The whole text is lowercased first, then each character after a space is uppercased, so
        // "hELLO wORLD" becomes "Hello World". The loop ends when indexOf returns -1, making i 0,
        // or when the last space ends the text.
        StringBuilder builder = new StringBuilder(text.toLowerCase());
        if (builder.length() == 0) {
            return "";
        }
        int i = 0;
        do {
            builder.replace(i, i + 1,
                    builder.substring(i, i + 1).toUpperCase()
            );
            i =  builder.indexOf(" ", i) + 1;
        } while (i > 0 && i < builder.length());

        return builder.toString();
    }

    public static String join(CharSequence[] s, CharSequence delimiter, int maxElem) {
        // The element count comes from MathUtils.clampInt over 0, s.length and maxElem; a count of
        // 0 gives an empty string.
        int lastIndex = MathUtils.clampInt(0, s.length, maxElem);
        if (lastIndex == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(s[0]);
        for (int i = 1; i < lastIndex; i++) {
            builder.append(delimiter);
            builder.append(s[i]);
        }
        return builder.toString();
    }

    /**
     * Strip Control Chars, keeping any hidden unicode
     */
    public static String stripControlChars(String line)
    {
        if (TextUtils.isEmpty(line)) {
            return line;
        }
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < line.length(); ++i) {
            // Drops only chars below 0x20, such as tab and newline; DEL and non-ASCII characters
            // are kept before trimming.
            if ((int) line.charAt(i) >= 0x20) {
                builder.append(line.charAt(i));
            }
        }

        return builder.toString().trim();
    }

    public static String repeat(CharSequence csq, int n) {
        // Presizes the buffer to the final length, csq.length() times n.
        StringBuilder builder = new StringBuilder(csq.length() * n);
        for (int i = 0; i < n; i++) {
            builder.append(csq);
        }
        return builder.toString();
    }

    public static String replace(String text, String search, String replacement, EnumSet<TextReplaceOptions> options) {
        // Without REGEXP, search is literal and matched ignoring case unless MATCH_CASE is set;
        // with REGEXP, the inline (?i) flag gives the same case choice.
        if (!options.contains(TextReplaceOptions.REGEXP)) {
            if (!options.contains(TextReplaceOptions.MATCH_CASE)) {
                return org.apache.commons.lang3.StringUtils.replaceIgnoreCase(text, search, replacement);
            } else {
                return org.apache.commons.lang3.StringUtils.replace(text, search, replacement);
            }
        }
        if (!options.contains(TextReplaceOptions.MATCH_CASE)) {
            search = "(?i)" + search;
        }
        return org.apache.commons.lang3.StringUtils.replacePattern(text, search, replacement);
    }

    public static String toAscii(String line, boolean lowerCase) {
        if (TextUtils.isEmpty(line)) {
            return line;
        }
        StringBuilder builder = new StringBuilder();

        for (int i = 0; i < line.length(); ++i) {
            // Keeps 0x20 through 0x7f inclusive, so non-ASCII letters are removed rather than
            // transliterated.
            if ((int) line.charAt(i) >= 0x20 && (int) line.charAt(i) <= 0x7f) {
                builder.append(lowerCase ? Character.toLowerCase(line.charAt(i)) : line.charAt(i));
            }
        }

        return builder.toString().trim();
    }

    public static String toSafeChars(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            // The '/'..'9' range covers '/' and the digits, and '-'..'.' covers hyphen and dot.
            // Example: "a b/c?.txt" gives "ab/c.txt".
            if ((s.charAt(i) >= '/' && s.charAt(i) <= '9') ||
                    (s.charAt(i) >= 'A' && s.charAt(i) <= 'Z') ||
                    (s.charAt(i) >= 'a' && s.charAt(i) <= 'z') ||
                    (s.charAt(i) >= '-' && s.charAt(i) <= '.') ||
                    (s.charAt(i) == '_')) {
                builder.append(s.charAt(i));
            }
        }
        return builder.toString().trim();
    }

    public static String toPaddedString(int seed) {
        // %010d left-pads with zeros to at least ten digits.
        return String.format("%010d", MathUtils.toUnsignedLong(seed));
    }


}
