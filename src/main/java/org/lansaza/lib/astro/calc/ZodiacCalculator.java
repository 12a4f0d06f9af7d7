/*
 * Finds the zodiac sign for a calendar's month and day by comparing it, as month*100+day, with
 * each sign's start.
 */
package org.lansaza.lib.astro.calc;

import androidx.annotation.Nullable;

import java.util.Calendar;

import org.lansaza.lib.astro.model.ZodiacSign;

import astrodata.ZodiacInfo;

/**
 * The sun's tropical zodiac sign on a day: the last sign that starts on or before it.
 */
public class ZodiacCalculator {

    @Nullable
    public ZodiacInfo calculate(Calendar calendar) {
        int date = (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        // Stays null from January 1 to 19, since no sign starts earlier in the year.
        ZodiacSign found = null;
        int foundStart = -1;
        for (ZodiacSign sign : ZodiacSign.values()) {
            int start = sign.getStartMonth() * 100 + sign.getStartDay();
            // Keeps the latest start that is not after the date, whatever the enum order. On May 1
            // (501), Taurus (420) wins over Aries (321).
            if (start <= date && start > foundStart) {
                found = sign;
                foundStart = start;
            }
        }
        // Before January 20th the sign is the one that started in December
        return new ZodiacInfo(found != null ? found : ZodiacSign.CAPRICORN);
    }
}
