/*
 * Serves generated placeholder calendar events in place of a real calendar query. getEvents
 * returns the array cached for a date, filter and geofence key. On a miss it builds two to nine
 * FakeCalendarEvent items, caches them and returns them, so repeated calls with the same key see
 * the same events.
 */
package org.lansaza.lib.brokers;

import android.graphics.Color;

import java.util.HashMap;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.lansaza.lib.KLog;
import org.lansaza.lib.calendar.CalendarEvent;
import org.lansaza.lib.calendar.CalendarFilter;

/**
 * Calendar Broker
 */

public class CalendarBroker2 extends CalendarBroker {

    private static final String TAG = KLog.tagFor(CalendarBroker2.class);

    private final HashMap<Integer, CalendarEvent[]> mCache = new HashMap<>();

    public CalendarBroker2(BrokerManager brokerManager, BrokerType type) {
        super(brokerManager);

    }

    @Override
    public CalendarEvent[] getEvents(DateTime date, CalendarFilter filter, String geofence) {
        synchronized (mCache) {
            CalendarEvent[] items = mCache.get(getCacheKey(date, filter, geofence));
            if (items != null) {
                return items;
            }
        }
        // Math.random()*8 stays below 8, so the length is 2 to 9.
        CalendarEvent[] items = new CalendarEvent[2 + (int)(Math.random()*8)];
        for (int i=0; i<items.length; i++) {
            items[i] = new FakeCalendarEvent(i);
        }
        // The lock is released while the array is built, so two threads that miss at once may both
        // build one; the later put is the one kept.
        synchronized (mCache) {
            mCache.put(getCacheKey(date, filter, geofence), items);
        }
        return items;
    }

    public static class FakeCalendarEvent extends CalendarEvent {

        private int mId;
        private long mStart = 0;

        public FakeCalendarEvent(int id) {
            mId = id;
            // The start is whole hours after the epoch: id 0 gives 6 h (21,600,000 ms) and id 3
            // gives 12 h. The time zone arguments of the getters are not used.
            mStart = new DateTime((6 + (id * 2)) * 3600000).getMillis();
        }

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public String getCalendarName() {
            // Even ids get the "Foo" name and colours, odd ids get "Bar".
            return "Calendar "+(mId % 2 == 0 ? "Foo" : "Bar");
        }

        @Override
        public int getCalendarColor() {
            return mId % 2 == 0 ? Color.YELLOW : Color.LTGRAY;
        }

        @Override
        public String getTitle() {
            return "Title " + mId;
        }

        @Override
        public DateTime getStartTime(DateTimeZone tz) {
            return new DateTime(mStart);
        }

        @Override
        public DateTime getEndTime(DateTimeZone tz) {
            // The end is drawn again on every call, up to 120 minutes after the start, so two
            // calls can return different end times.
            return new DateTime(mStart + (long)(Math.random() * (60000 * 120 )));
        }

        @Override
        public String getDescription() {
            return String.format("Event %d description", mId);
        }

        @Override
        public String getLocation() {
            return mId % 2 == 0 ? "Foo" : "Bar";
        }

        @Override
        public int getColor() {
            return mId % 2 == 0 ? Color.CYAN : Color.MAGENTA;
        }

    }
}
