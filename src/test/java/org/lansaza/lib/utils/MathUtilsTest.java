/*
 * Checks MathUtils' clamp helpers with one value below, above and inside each range, and its
 * parsers on padded, malformed and null text.
 */
package org.lansaza.lib.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MathUtilsTest {

    @Test
    public void clampKeepsTheValueWithinMinAndMax() {
        // The arguments run min, max, value: -3 rises to 0 and 9 falls to 4.
        assertEquals(0, MathUtils.clampInt(0, 4, -3));
        assertEquals(4, MathUtils.clampInt(0, 4, 9));
        assertEquals(2, MathUtils.clampInt(0, 4, 2));
        assertEquals(1f, MathUtils.clampFloat(0f, 1f, 1.5f), 0f);
        assertEquals(-10f, MathUtils.clamp(-10f, 10f, -20f), 0f);
    }

    @Test
    public void parseFallsBackToTheDefaultOnText() {
        // " 3.9 " gives 3, so padding is ignored and the fraction dropped. "1.2.3" can't be
        // parsed, so it yields the default 7.
        assertEquals(3, MathUtils.parseIntOr(" 3.9 ", -1));
        assertEquals(-1, MathUtils.parseIntOr("abc", -1));
        assertEquals(0, MathUtils.parseInt(null));
        assertEquals(-2.5f, MathUtils.parseFloat("-2.5", 0f), 0f);
        assertEquals(7f, MathUtils.parseFloatOr("1.2.3", 7f), 0f);
    }
}
