/*
 * Finds the device's next alarm time and formats it for display. getNextAlarm asks AlarmManager
 * for the next alarm clock. When none is set, it falls back to parsing the system's formatted
 * next-alarm text. The last parsed text and time are kept in two static fields and reused when the
 * setting text equals the stored text. getNextAlarmText formats the result as a short weekday with
 * a 12-hour time, and returns an empty string when no alarm is found or anything throws.
 */
package org.lansaza.lib.utils;

import android.app.AlarmManager;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.DurationFieldType;
import org.joda.time.MutableDateTime;
import org.lansaza.config.ConfigProvider;
import org.lansaza.lib.KLog;

/**
 * Helper methods to retrieve Alarm information, and to parse the info
 */
public class AlarmTimeUtils {
    private static final String TAG = KLog.tagFor(AlarmTimeUtils.class);
    /**
     * Short weekday, zero-padded 12-hour clock and AM/PM marker with no space between minutes and
     * marker.
     */
    private static final org.joda.time.format.DateTimeFormatter TIME_FORMATTER = org.joda.time.format.DateTimeFormat.forPattern("EE hh:mma");
    /**
     * Holds the last successfully parsed text after normalization, so ':' is already '.' and
     * commas are gone; it is paired with cachedAlarmTime.
     */
    private static String cachedAlarmText = "";
    private static DateTime cachedAlarmTime = null;

    public static String getNextAlarmText(Context context) {
        try {
            org.joda.time.base.AbstractInstant time = getNextAlarm(context);
            // A null time means neither AlarmManager nor the settings text gave an alarm, and the
            // empty string then stands for no alarm.
            return (time != null) ? time.toString(TIME_FORMATTER) : "";
        } catch (Exception e) {
            e.toString();
        }
        return "";
    }

    public static DateTime getNextAlarm(Context context) {
        DateTime dt = null;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo alarm = am.getNextAlarmClock();
        if (alarm != null) {
            // getTriggerTime is epoch milliseconds; moving the instant to the default zone makes
            // weekday and hour fields read as local time.
            dt = new DateTime(alarm.getTriggerTime(), DateTimeZone.UTC).withZone(DateTimeZone.getDefault());
        }
        if (dt == null) {
            dt = parseNextAlarm(context);
        }
        return dt;
    }

    private static DateTime parseNextAlarm(Context context) {
        String nextAlarm = Settings.System.getString(context.getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED);

        // A null or empty value, or one with no digit, cannot hold a time, so no parse is
        // attempted.
        if (!hasDigits(nextAlarm)) {
            return null;
        }
        if (nextAlarm.equals(cachedAlarmText) && cachedAlarmTime != null) {
            return cachedAlarmTime;
        }

        // Rewrites for example 'Tue, 7:30 AM' to 'Tue 7.30 AM' so it fits the dotted patterns
        // below.
        StringBuilder sb = new StringBuilder();
        for (char c : nextAlarm.toCharArray()) {
            switch (c) {
                case ':':
                    sb.append('.');
                    break;
                case ',':
                    break;
                default:
                    sb.append(c);
            }
        }
        nextAlarm = sb.toString();
        String pattern;
        String patternAlt;
        // The pair follows the device's 12/24-hour setting; the alternative differs in two-digit
        // hours (24-hour) or in having no space before the AM/PM marker (12-hour).
        if (DateFormat.is24HourFormat(context)) {
            pattern = "EEE H.mm";
            patternAlt = "EE HH.mm";
        } else {
            pattern = "EEE h.mm a";
            patternAlt = "EE h.mmaa";
        }
        // Weekday and AM/PM names are parsed in the app-configured locale.
        Locale locale = ConfigProvider.Companion.getInstance(context).getLocale();
        org.joda.time.base.AbstractDateTime dt = null;
        try {
            // The parsed value carries only weekday, hour and minute, so only those fields are
            // copied onto a real date below.
            dt = org.joda.time.format.DateTimeFormat.forPattern(pattern).withLocale(locale).parseDateTime(nextAlarm);
        } catch (IllegalArgumentException ex1) {
            try {
                dt = org.joda.time.format.DateTimeFormat.forPattern(patternAlt).withLocale(locale).parseDateTime(nextAlarm);
            } catch (IllegalArgumentException ex2) {
                ex2.getMessage();
            }
        }
        if (dt != null) {
            // Starts from now and moves to the parsed weekday in the current week. For example, on
            // Thursday 'Tue 7.30' first lands on this week's Tuesday 07:30; that time is past, so
            // the date is pushed one week ahead.
            MutableDateTime mdt = new MutableDateTime();
            mdt.setDayOfWeek(dt.getDayOfWeek());
            mdt.setHourOfDay(dt.getHourOfDay());
            mdt.setMinuteOfHour(dt.getMinuteOfHour());
            mdt.setSecondOfMinute(0);
            mdt.setMillisOfSecond(0);
            // Alarm time already passed, move it forward
            if (mdt.isBefore(new DateTime())) {
                mdt.add(DurationFieldType.weeks(), 1);
            }
            cachedAlarmText = nextAlarm;
            cachedAlarmTime = mdt.toDateTime();
        }

        // When both patterns fail, this returns whatever time was cached before, which may be
        // null.
        return cachedAlarmTime;
    }

    public static boolean hasDigits(String text) {
        // True only for non-empty text containing at least one digit: 'Tue 7:30' passes, 'Off'
        // does not.
        return (text != null && !TextUtils.isEmpty(text) && text.matches(".*\\d.*"));
    }
}
