/*
 * Converts a Calendar to its instant in the calendar's own time zone and cuts it back to midnight
 * of that day.
 */
package org.lansaza.lib.astro.calc;

import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;

/**
 * The start of a calendar's day, in the calendar's zone.
 */
final class Days {

    private Days() {
    }

    static ZonedDateTime startOf(Calendar calendar) {
        return ZonedDateTime.ofInstant(calendar.toInstant(), calendar.getTimeZone().toZoneId())
                .truncatedTo(ChronoUnit.DAYS);
    }
}
