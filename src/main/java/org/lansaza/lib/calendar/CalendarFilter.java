package org.lansaza.lib.calendar;

/**
 * Which events a calendar query keeps; the calendar broker caches the events of each day by
 * filter.
 */
public class CalendarFilter {
}
