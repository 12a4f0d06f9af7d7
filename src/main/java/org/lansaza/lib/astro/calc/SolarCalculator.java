/*
 * Computes astronomical dawn and dusk for the calendar's day, plus the moon's age, its lit percent
 * and its nearest named phase at noon of that day.
 */
package org.lansaza.lib.astro.calc;

import java.time.ZonedDateTime;
import java.util.Calendar;

import org.lansaza.lib.astro.names.MoonPhaseName;
import org.shredzone.commons.suncalc.MoonIllumination;
import org.shredzone.commons.suncalc.SunTimes;

import astrodata.AstroEvent;
import astrodata.LunarInfo;
import astrodata.SolarInfo;

/**
 * Astronomical dawn and dusk of a day at a place, and the moon at that day's noon.
 */
public class SolarCalculator {

    /**
     * The mean length of a lunar cycle in days, used to scale the phase angle into an age.
     */
    private static final double SYNODIC_MONTH = 29.530589;

    public SolarInfo calculate(Calendar calendar, double latitude, double longitude) {
        ZonedDateTime day = Days.startOf(calendar);
        SunTimes astro = SunTimes.compute().on(day).at(latitude, longitude).oneDay()
                .twilight(SunTimes.Twilight.ASTRONOMICAL).execute();
        // The moon is measured at noon so that its values describe the middle of the day.
        MoonIllumination moon = MoonIllumination.compute().on(day.plusHours(12)).execute();
        // The phase angle runs from -180 (new moon) through 0 (full moon) to 180
        int age = (int) Math.floor((moon.getPhase() + 180) / 360 * SYNODIC_MONTH);
        // For a phase of 0 (full moon) the age is floor(180/360*29.53) = 14. The fraction is
        // turned into a percent, and the phase name is matched by enum name, so MoonPhaseName
        // needs every constant name of the library's phase.
        LunarInfo lunar = new LunarInfo(age, moon.getFraction() * 100,
                MoonPhaseName.valueOf(moon.getClosestPhase().name()));
        return new SolarInfo(new AstroEvent(astro.getRise()), new AstroEvent(astro.getSet()), lunar);
    }
}
