/*
 * Computes one day's sun, moon and civil twilight times for a place with the suncalc library, with
 * each search starting at the beginning of the calendar's day. The morning twilight event runs
 * from civil dawn to sunrise, and the evening one from sunset to civil dusk.
 */
package org.lansaza.lib.astro.calc;

import java.time.ZonedDateTime;
import java.util.Calendar;

import org.shredzone.commons.suncalc.MoonTimes;
import org.shredzone.commons.suncalc.SunTimes;

import astrodata.AstroEvent;
import astrodata.AstroInfo;

/**
 * Sunrise, sunset, solar noon and midnight, civil twilight and moon rise/set of a day at a place.
 */
public class AstroCalculator {

    public AstroInfo calculate(Calendar calendar, double latitude, double longitude) {
        ZonedDateTime day = Days.startOf(calendar);
        // oneDay limits each search to the 24 hours that follow the day's start.
        SunTimes sun = SunTimes.compute().on(day).at(latitude, longitude).oneDay().execute();
        SunTimes civil = SunTimes.compute().on(day).at(latitude, longitude).oneDay()
                .twilight(SunTimes.Twilight.CIVIL).execute();
        MoonTimes moon = MoonTimes.compute().on(day).at(latitude, longitude).oneDay().execute();
        return new AstroInfo(new AstroEvent(sun.getRise()), new AstroEvent(sun.getSet()),
                new AstroEvent(sun.getNoon()), new AstroEvent(sun.getNadir()),
                new AstroEvent(moon.getRise()), new AstroEvent(moon.getSet()),
                new AstroEvent(civil.getRise(), sun.getRise()), new AstroEvent(sun.getSet(), civil.getSet()));
    }
}
