/*
 * Lists the days in ISO order from Monday, so the ordinal plus 1 is the ISO day number. Also finds
 * the locale's first day of the week through Calendar.
 */
package org.lansaza.lib.options;

import java.util.Calendar;

import org.lansaza.lib.utils.OptionLabel;

/**
 * First day of the week
 */
public enum DayOfWeek implements OptionLabel {
    MONDAY,
    TUESDAY,
    WEDNESDAY,
    THURSDAY,
    FRIDAY,
    SATURDAY,
    SUNDAY;

    /**
     * @return ISO number of the day, 1 for Monday to 7 for Sunday
     */
    public int getDayOfWeekOffset() {
        return ordinal() + 1;
    }

    /**
     * @return the first day of the week of the default locale
     */
    public static DayOfWeek defaultDay() {
        // Calendar counts from SUNDAY = 1, so Monday (2) maps to ordinal 0.
        int day = Calendar.getInstance().getFirstDayOfWeek();
        // Worked: Sunday (1) gives 6 % 7 = 6, which is SUNDAY, and Saturday (7) gives 12 % 7 = 5,
        // which is SATURDAY.
        return values()[(day + 5) % 7];
    }
}
