/*
 * Checks StringUtils.replace on "Cat cat CAT" under each mix of the MATCH_CASE and REGEXP options.
 */
package org.lansaza.lib.utils;

import static org.junit.Assert.assertEquals;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.lansaza.lib.options.TextReplaceOptions;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    @Test
    public void replaceHonoursMatchCaseAndRegexp() {
        String text = "Cat cat CAT";
        // Without MATCH_CASE, every casing of "cat" is replaced; with it, only the lowercase one.
        // REGEXP reads c.t as a pattern, where the dot takes any character.
        assertEquals("dog dog dog", StringUtils.replace(text, "cat", "dog", EnumSet.noneOf(TextReplaceOptions.class)));
        assertEquals("Cat dog CAT", StringUtils.replace(text, "cat", "dog", EnumSet.of(TextReplaceOptions.MATCH_CASE)));
        assertEquals("x x x", StringUtils.replace(text, "c.t", "x", EnumSet.of(TextReplaceOptions.REGEXP)));
        assertEquals("Cat x CAT", StringUtils.replace(text, "c.t", "x", EnumSet.of(TextReplaceOptions.REGEXP, TextReplaceOptions.MATCH_CASE)));
    }
}
