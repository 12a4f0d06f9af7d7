/*
 * Checks the UpdateFlags bit set. merge and add OR bits in; hasFlags needs every given bit, while
 * containsAny and matchesAny need one shared bit. The shared constants refuse changes, and
 * serialize and fromString round-trip, with unparseable text giving empty flags.
 */
package org.lansaza.lib;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateFlagsTest {

    @Test
    public void mergeOrsBitsAndMatchingNeedsOneSharedBit() {
        UpdateFlags flags = new UpdateFlags().merge(UpdateFlags.BATTERY_FLAGS).add(UpdateFlags.SIGNAL);
        assertTrue(flags.hasFlags(UpdateFlags.BATTERY | UpdateFlags.SIGNAL));
        // BATTERY is set but WEATHER is not, so hasFlags, which needs every bit, is false.
        assertFalse(flags.hasFlags(UpdateFlags.BATTERY | UpdateFlags.WEATHER));
        // The one shared bit, BATTERY, is enough for containsAny.
        assertTrue(flags.containsAny(new UpdateFlags(UpdateFlags.BATTERY | UpdateFlags.WEATHER)));
        assertFalse(flags.matchesAny(UpdateFlags.WEATHER_FLAGS));
        assertTrue(flags.matchesAny(UpdateFlags.FLAG_UPDATE_ALL));
        // Empty flags share no bit, so even ALL_FLAGS does not match.
        assertFalse(new UpdateFlags().matchesAny(UpdateFlags.ALL_FLAGS));
    }

    @Test(expected = IllegalStateException.class)
    public void sharedConstantsCannotBeChanged() {
        // Changing a shared constant throws IllegalStateException.
        UpdateFlags.FLAG_UPDATE_NONE.add(UpdateFlags.BATTERY);
    }

    @Test
    public void jsonRoundTripKeepsTheBits() {
        UpdateFlags flags = new UpdateFlags(UpdateFlags.WEATHER | UpdateFlags.AIR_QUALITY);
        UpdateFlags parsed = UpdateFlags.fromString(flags.serialize());
        assertTrue(parsed.needsWeather() && parsed.needsAirQuality() && parsed.equals(flags));
        // Text that is not JSON gives empty flags rather than an exception.
        assertTrue(UpdateFlags.fromString("not json").isEmpty());
    }
}
