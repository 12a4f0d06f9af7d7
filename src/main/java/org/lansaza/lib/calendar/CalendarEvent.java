/*
 * Holds one calendar event read from a cursor row, with its times kept in the event's own zone and
 * its text fields trimmed and capped. The cursor constructor reads columns by fixed index, so the
 * query projection must list these columns in this order: id, begin, end, title, all-day flag,
 * location, description, color, calendar name, calendar color and time zone. The start and end
 * getters convert to a caller's zone and shift all-day events so their calendar date stays the
 * same. Events sort by start time and can produce intent URIs that view either the event's time or
 * the event itself.
 */
package org.lansaza.lib.calendar;

import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;

/**
 * CalendarEvent model
 */
public class CalendarEvent implements Comparable<CalendarEvent> {
    private static final String TAG = KLog.tagFor(CalendarEvent.class);

    private static final int PROJECTION_ID_INDEX = 0;
    private static final int PROJECTION_BEGIN_INDEX = 1;
    private static final int PROJECTION_END_INDEX = 2;
    private static final int PROJECTION_TITLE_INDEX = 3;
    private static final int PROJECTION_ALLDAY_INDEX = 4;
    private static final int PROJECTION_LOCATION_INDEX = 5;
    private static final int PROJECTION_DESC_INDEX = 6;
    private static final int PROJECTION_COLOR_INDEX = 7;
    private static final int PROJECTION_CALENDAR_INDEX = 8;
    private static final int PROJECTION_CALENDAR_COLOR_INDEX = 9;
    private static final int PROJECTION_TIMEZONE_INDEX = 10;

    /**
     * Text longer than this is shortened by StringUtils.abbreviate, which ends it with an ellipsis
     * within this length.
     */
    private static final int MAX_CONTENT_LENGTH = 1024;

    private final DateTime mStart;
    private final DateTime mEnd;
    private final String mTitle;
    private final String mLocation;
    private final String mDescription;
    private final String mCalendar;
    private boolean mAllDay = false;
    private int mColor = 0;
    private int mCalendarColor = 0;
    private long mId = 0;
    /**
     * Stays the device default when the cursor's zone column is null or empty.
     */
    private DateTimeZone mTimeZone = DateTimeZone.getDefault();

    /**
     * Builds a fixed sample event starting 2 hours and ending 5 hours from now, with id 0 and
     * colors 0.
     */
    protected CalendarEvent() {
        mStart = new DateTime().plusHours(2);
        mEnd = new DateTime().plusHours(5);
        mTitle = "Test Event";
        mCalendar = "Some Calendar";
        mLocation = "A random Location";
        mDescription = "Description of the test event";
    }

    public CalendarEvent(Cursor cursor) {
        this.mId = cursor.getLong(PROJECTION_ID_INDEX);
        // Only the value 1 marks an event as all-day; any other integer means a timed event.
        this.mAllDay = cursor.getInt(PROJECTION_ALLDAY_INDEX) == 1;
        String tz = cursor.getString(PROJECTION_TIMEZONE_INDEX);
        if (!TextUtils.isEmpty(tz)) {
            try {
                this.mTimeZone = DateTimeZone.forID(tz);
            } catch (Exception e) {
                KLog.warn(TAG, "Invalid TimeZone " + tz, e);
                // Fallback for an unparseable zone ID: all-day events use UTC and timed events use
                // the device default.
                this.mTimeZone = (isAllDay()) ? DateTimeZone.UTC : DateTimeZone.getDefault();
            }
        }
        // Begin and end are epoch milliseconds. Placing them in the resolved zone changes only how
        // they display, not the instant.
        long begin = cursor.getLong(PROJECTION_BEGIN_INDEX);
        long end = cursor.getLong(PROJECTION_END_INDEX);
        this.mStart = new DateTime(begin, mTimeZone);
        this.mEnd = new DateTime(end, mTimeZone);
        // A null column becomes an empty string through sanitize, so the text getters never return
        // null.
        this.mTitle = sanitize(cursor.getString(PROJECTION_TITLE_INDEX));
        this.mLocation = sanitize(cursor.getString(PROJECTION_LOCATION_INDEX));
        this.mDescription = sanitize(cursor.getString(PROJECTION_DESC_INDEX));
        this.mCalendar = sanitize(cursor.getString(PROJECTION_CALENDAR_INDEX));
        // OR-ing in the alpha byte makes the color fully opaque, e.g. 0x3366CC becomes 0xFF3366CC.
        this.mColor = cursor.getInt(PROJECTION_COLOR_INDEX) | 0xFF000000;
        this.mCalendarColor = cursor.getInt(PROJECTION_CALENDAR_COLOR_INDEX) | 0xFF000000;
    }

    @NonNull private String sanitize(String string) {
        return (string != null) ? StringUtils.abbreviate(string.trim(), MAX_CONTENT_LENGTH) : "";
    }

    /**
     * Returns the target zone's offset in milliseconds at the given instant. The all-day getters
     * subtract it so the wall-clock date matches in that zone.
     */
    private int getZoneOffset(DateTime time, DateTimeZone to) {
        return to.getOffset(time.withZone(mTimeZone));
    }

    @Override
    public int compareTo(@NonNull CalendarEvent event) {
        // Only start instants are compared, so two events with equal starts compare as 0 whatever
        // their end or title.
        return this.mStart.compareTo(event.mStart);
    }

    public String getCalendarName() {
        return mCalendar;
    }

    public int getCalendarColor() {
        return mCalendarColor;
    }

    /**
     * Appends the start millis after a time path segment, wraps the URI in an ACTION_VIEW intent
     * and serializes it with the intent scheme so it can be stored as a string.
     */
    public String buildViewUri() {
        Uri.Builder builder = CalendarContract.CONTENT_URI.buildUpon();
        builder.appendPath("time");
        ContentUris.appendId(builder, mStart.getMillis());
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(builder.build());
        // In the service environment the intent names an explicit calendar activity instead of
        // letting the system pick a handler.
        if (KAppUtils.getEnvType().isService()) {
            intent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.AllInOneActivity"));
        }
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }
    public int getColor() {
        return mColor;
    }

    public String getDescription() {
        return mDescription;
    }

    public DateTime getEndTime(DateTimeZone to) {
        if (mAllDay) {
            // Example: an all-day end at 00:00 UTC viewed at UTC+2 is 02:00 local. Subtracting the
            // 2 h offset gives 00:00 local, and subtracting 1 ms more gives 23:59:59.999 on the
            // previous day, so the event does not spill into the next date.
            return mEnd.withZone(to).minusMillis(getZoneOffset(mEnd, to)).minusMillis(1);
        } else {
            return mEnd.withZone(to);
        }
    }

    public String buildEventUri() {
        // The event id is appended to the Events content URI; for the sample constructor that id
        // is 0.
        Uri uri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, mId);
        Intent intent = new Intent(Intent.ACTION_VIEW).setData(uri);
        if (KAppUtils.getEnvType().isService()) {
            intent.setComponent(new ComponentName("com.google.android.calendar", "com.android.calendar.event.LaunchInfoActivity"));
        }
        return intent.toUri(Intent.URI_INTENT_SCHEME);
    }

    public long getId() {
        return mId;
    }

    public String getLocation() {
        return mLocation;
    }

    public DateTime getStartTime(DateTimeZone to) {
        if (mAllDay) {
            // Applies the same shift without the 1 ms step. At UTC-5, a start of 00:00 UTC shows
            // as 19:00 on the previous day, and adding back the 5 h gives 00:00 local on the same
            // date.
            return mStart.withZone(to).minusMillis(getZoneOffset(mStart, to));
        } else {
            return mStart.withZone(to);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isAllDay() {
        return mAllDay;
    }

    @Override
    public String toString() {
        String shr = System.getProperty("line.separator");
        String inr = " ";
        String l = getClass().getName() + " {" + shr
                + inr + "Start: " + mStart + shr
                + inr + "End: " + mEnd + shr
                + inr + "Title: " + mTitle + shr
                + inr + "Location: " + mLocation + shr
                + inr + "Desc: " + mDescription + shr
                + inr + "Color: " + mColor + shr
                + inr + "Calendar: " + mCalendar + shr
                + inr + "Calendar Color: " + mCalendarColor + shr
                + "}";
        // Puts Object's identity string before the field dump.
        return super.toString() + shr + l;
    }
}
