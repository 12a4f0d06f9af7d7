/*
 * Serves calendar events per day to callers that pass a date, a filter and a geofence. Each result
 * is kept in a map that threads share under the map's own lock. A miss queries the instances table
 * for the day's span, builds events from the cursor, sorts them and stores the array, so later
 * calls with the same key get the same array. setEnabled and becoming visible both empty the map.
 * setEnabled also dispatches the calendar flags so that consumers ask again.
 */
package org.lansaza.lib.brokers;

import android.Manifest;
import android.content.ContentUris;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

import org.joda.time.DateTime;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.calendar.CalendarEvent;
import org.lansaza.lib.calendar.CalendarFilter;

/**
 * Reads the events of a day from the device calendar, cached per day, filter and geofence until
 * the screen shows again or the broker is enabled again.
 */
public class CalendarBroker extends Broker {

    private static final String TAG = KLog.tagFor(CalendarBroker.class);

    /** The columns in the order CalendarEvent reads them */
    private static final String[] PROJECTION = new String[]{
            CalendarContract.Instances.EVENT_ID,
            CalendarContract.Instances.BEGIN,
            CalendarContract.Instances.END,
            CalendarContract.Instances.TITLE,
            CalendarContract.Instances.ALL_DAY,
            CalendarContract.Instances.EVENT_LOCATION,
            CalendarContract.Instances.DESCRIPTION,
            CalendarContract.Instances.DISPLAY_COLOR,
            CalendarContract.Instances.CALENDAR_DISPLAY_NAME,
            CalendarContract.Instances.CALENDAR_COLOR,
            CalendarContract.Instances.EVENT_TIMEZONE};

    /**
     * Keyed by getCacheKey's hash; each value is the sorted array returned to every caller with
     * that key.
     */
    private final HashMap<Integer, CalendarEvent[]> mEvents = new HashMap<>();
    private boolean mEnabled = true;

    public CalendarBroker(BrokerManager brokerManager) {
        super(brokerManager);
    }

    /**
     * The map is cleared before the dispatch, so listeners that react to the flags read fresh
     * results, which are empty while disabled.
     */
    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
        synchronized (mEvents) {
            mEvents.clear();
        }
        dispatch(UpdateFlags.CALENDAR_FLAGS);
    }

    protected Integer getCacheKey(DateTime date, CalendarFilter filter, String geofence) {
        // The time of day is dropped first, so 09:00 and 17:30 on one date give the same key.
        // Objects.hash accepts a null filter or geofence.
        return Objects.hash(date.withTimeAtStartOfDay().getMillis(), filter, geofence);
    }

    /**
     * @return the events of the given day, sorted by start time; none while disabled or without
     * the calendar permission
     */
    public CalendarEvent[] getEvents(DateTime date, CalendarFilter filter, String geofence) {
        Integer key = getCacheKey(date, filter, geofence);
        // The lock covers only the lookup, not the query. Two threads that miss the same key may
        // both query, and the later put replaces the earlier one.
        synchronized (mEvents) {
            CalendarEvent[] events = mEvents.get(key);
            if (events != null) {
                return events;
            }
        }
        ArrayList<CalendarEvent> list = new ArrayList<>();
        // When disabled or without permission, the code still falls through and caches an empty
        // array. Later calls return that array without checking the permission again until the map
        // is cleared.
        if (mEnabled && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_CALENDAR)
                == PackageManager.PERMISSION_GRANTED) {
            DateTime start = date.withTimeAtStartOfDay();
            Uri.Builder uri = CalendarContract.Instances.CONTENT_URI.buildUpon();
            // An instances URI takes begin and end milliseconds as two appended segments. The end
            // is the next midnight, so the span covers exactly the date's day.
            ContentUris.appendId(uri, start.getMillis());
            ContentUris.appendId(uri, start.plusDays(1).getMillis());
            try (Cursor cursor = getContext().getContentResolver().query(uri.build(), PROJECTION,
                    null, null, CalendarContract.Instances.BEGIN)) {
                // A null cursor is treated as no rows.
                while (cursor != null && cursor.moveToNext()) {
                    list.add(new CalendarEvent(cursor));
                }
            } catch (Exception e) {
                // A failure mid-read keeps the events read so far, and those are cached like a
                // full result.
                KLog.warn(TAG, "Unable to read calendar events", e);
            }
        }
        CalendarEvent[] events = list.toArray(new CalendarEvent[0]);
        // Events are sorted here in CalendarEvent's natural order, on top of the query's BEGIN
        // order.
        Arrays.sort(events);
        synchronized (mEvents) {
            mEvents.put(key, events);
        }
        return events;
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        // Events are read again each time the screen shows
        if (visible) {
            synchronized (mEvents) {
                mEvents.clear();
            }
        }
    }

    @Override
    protected void onDestroy() {
    }
}
