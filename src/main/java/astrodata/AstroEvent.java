/*
 * Holds the start and end of one sun or moon event as Joda DateTime values, converted from
 * java.time when the object is built. An instant event stores the same value twice, and an event
 * that doesn't happen keeps both ends null.
 */
package astrodata;

import androidx.annotation.Nullable;

import java.time.ZonedDateTime;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A sun or moon event of one day, from start to end (the same time for an instant); null times
 * when it doesn't happen that day (polar day or night, no moonrise).
 */
public class AstroEvent {

    @Nullable
    private final DateTime start;
    @Nullable
    private final DateTime end;

    public AstroEvent(@Nullable ZonedDateTime start, @Nullable ZonedDateTime end) {
        this.start = toDateTime(start);
        this.end = toDateTime(end);
    }

    public AstroEvent(@Nullable ZonedDateTime time) {
        // Passing one time as both ends is what makes start equal end for an instant.
        this(time, time);
    }

    @Nullable
    private static DateTime toDateTime(@Nullable ZonedDateTime time) {
        // Keeps the exact epoch millisecond and looks the zone up in Joda by the same id, so the
        // result is the same instant in the same named zone.
        return time == null ? null
                : new DateTime(time.toInstant().toEpochMilli(), DateTimeZone.forID(time.getZone().getId()));
    }

    @Nullable
    public DateTime getStart() {
        return start;
    }

    @Nullable
    public DateTime getEnd() {
        return end;
    }
}
