/*
 * Lists the signs with their start month and day. ZodiacCalculator compares these starts as
 * month*100+day, so the order of the constants does not affect the result.
 */
package org.lansaza.lib.astro.model;

/**
 * Signs of the tropical zodiac, in calendar order from the spring equinox, each with the month
 * and day it starts on.
 */
public enum ZodiacSign {
    ARIES(3, 21),
    TAURUS(4, 20),
    GEMINI(5, 21),
    CANCER(6, 21),
    LEO(7, 23),
    VIRGO(8, 23),
    LIBRA(9, 23),
    SCORPIO(10, 23),
    SAGITTARIUS(11, 22),
    /**
     * Capricorn's December start also serves as the fallback for dates before Aquarius begins.
     */
    CAPRICORN(12, 22),
    AQUARIUS(1, 20),
    PISCES(2, 19);

    private final int startMonth;
    private final int startDay;

    ZodiacSign(int startMonth, int startDay) {
        this.startMonth = startMonth;
        this.startDay = startDay;
    }

    public int getStartMonth() {
        return startMonth;
    }

    public int getStartDay() {
        return startDay;
    }
}
