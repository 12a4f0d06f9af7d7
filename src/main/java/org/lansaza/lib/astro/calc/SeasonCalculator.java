/*
 * Maps a month and day to a season index using fixed dates, then shifts it by half a year for
 * southern latitudes.
 */
package org.lansaza.lib.astro.calc;

import java.util.Calendar;

import astrodata.SeasonInfo;
import astrodata.SeasonInfo.Season;

/**
 * The astronomical season of a day: spring from the March equinox (20th), summer from the June
 * solstice (21st), autumn from the September equinox (23rd), winter from the December solstice
 * (21st); the other way round south of the equator.
 */
public class SeasonCalculator {

    public SeasonInfo calculate(Calendar calendar, double latitude) {
        // Encodes the date as month*100+day, e.g. March 20 becomes 320, so dates can be compared
        // as numbers.
        int date = (calendar.get(Calendar.MONTH) + 1) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
        int index;
        if (date >= 1221 || date < 320) {
            index = 3;
        } else if (date < 621) {
            index = 0;
        } else if (date < 923) {
            index = 1;
        } else {
            index = 2;
        }
        if (latitude < 0) {
            // Shifts the index by two, so 1 becomes 3 and 3 becomes 1; latitude 0 stays northern.
            index = (index + 2) % 4;
        }
        return new SeasonInfo(Season.values()[index]);
    }
}
