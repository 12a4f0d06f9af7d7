/*
 * Caches the astronomical results for one fixed date and returns the individual times and moon
 * values from them. Each result set is computed on its first request, inside a lock on the
 * instance, from the stored latitude, longitude and time zone, and is then reused. updateLocation
 * clears every cached result when the position moves by more than 10, as measured by
 * UnitHelper.distance, or when the time-zone id changes, so the next request recomputes them.
 * Sunrise, sunset, noon, midnight, moonrise, moonset and civil twilight come from the
 * AstroCalculator result. Moon age, illumination, phase and astronomical dawn and dusk come from
 * the SolarCalculator result.
 */
package org.lansaza.lib.location;

import java.util.Calendar;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.lansaza.lib.KLog;
import org.lansaza.lib.astro.calc.AstroCalculator;
import org.lansaza.lib.astro.calc.SeasonCalculator;
import org.lansaza.lib.astro.calc.SolarCalculator;
import org.lansaza.lib.astro.calc.ZodiacCalculator;
import org.lansaza.lib.astro.model.ZodiacSign;
import org.lansaza.lib.astro.names.MoonPhaseName;
import org.lansaza.lib.utils.UnitHelper;

import astrodata.AstroInfo;
import astrodata.LunarInfo;
import astrodata.SeasonInfo;
import astrodata.SolarInfo;
import astrodata.ZodiacInfo;

public class AstroCache {

    private static final String TAG = KLog.tagFor(AstroCache.class);

    private final DateTime dateTime;
    /**
     * Starts as the device default zone and latitude/longitude start at 0, so a result requested
     * before the first updateLocation call is computed for 0,0 in the default zone.
     */
    private DateTimeZone timeZone = DateTimeZone.getDefault();
    private SolarInfo solarData = null;
    private AstroInfo astroData = null;
    private ZodiacSign zodiacSign = null;
    private SeasonInfo seasonData = null;
    private double latitude = 0;
    private double longitude = 0;

    public AstroCache(final DateTime dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Runs the solar calculation at most once per location, with the null check inside the lock so
     * two threads cannot both compute it. The date is moved into the cached zone before being
     * turned into a Calendar, so the calculation sees the local day.
     */
    private SolarInfo getSolarData() {
        synchronized (this) {
            if (solarData == null) {
                long time = System.currentTimeMillis();
                solarData = new SolarCalculator()
                        .calculate(dateTime.withZone(timeZone).toCalendar(Locale.getDefault()), latitude, longitude);
                time = System.currentTimeMillis();
            }
        }
        return solarData;

    }

    /**
     * Lunar values live inside the solar result, so asking for any moon value also computes the
     * solar data.
     */
    private LunarInfo getLunarData() {
        return getSolarData().getLunarInfo();
    }

    /**
     * Follows the same compute-once rule as getSolarData but with AstroCalculator. All rise, set
     * and twilight getters below read from this result, so one call fills them all.
     */
    private AstroInfo getAstroData() {
        synchronized (this) {
            if (astroData == null) {
                long time = System.currentTimeMillis();
                astroData = new AstroCalculator()
                        .calculate(dateTime.withZone(timeZone).toCalendar(Locale.getDefault()), latitude, longitude);
                time = System.currentTimeMillis();
            }
        }
        return astroData;
    }

    public DateTime getSunrise() {
        return getAstroData().getSunrise().getStart();
    }

    public DateTime getSunset() {
        return getAstroData().getSunset().getEnd();
    }

    public DateTime getSolarNoon() {
        return getAstroData().getSolarNoon().getStart();
    }

    public DateTime getSolarMidnight() {
        return getAstroData().getSolarMidnight().getEnd();
    }

    public int getMoonAge() {
        return getLunarData().getAge();
    }

    public int getMoonIlluminationPercent() {
        // Math.round returns a long that is narrowed to int; an illumination of 72.5 gives 73 and
        // 72.4 gives 72.
        return (int) Math.round(getLunarData().getIllumination());
    }

    public MoonPhaseName getMoonPhase() {
        return getLunarData().getPhase();
    }

    public DateTime getAstroDawn() {
        return getSolarData().getAstroDawn().getStart();
    }

    public DateTime getAstroDusk() {
        return getSolarData().getAstroDusk().getStart();
    }

    public DateTime getMoonrise() {
        return getAstroData().getMoonrise().getStart();
    }

    public DateTime getMoonset() {
        return getAstroData().getMoonset().getEnd();

    }

    /**
     * Unlike the other calculations, this converts dateTime in its own zone rather than the cached
     * timeZone, and it passes only the latitude. A change of longitude alone therefore changes
     * nothing in the result, although updateLocation still clears it.
     */
    public SeasonInfo getSeasonData() {
        synchronized (this) {
            if (seasonData == null) {
                Calendar calendar = dateTime.toCalendar(Locale.getDefault());
                seasonData = new SeasonCalculator().calculate(calendar, latitude);
            }
        }
        return seasonData;
    }

    public DateTime getCivilDawn() {
        return getAstroData().getCivilDawn().getStart();
    }

    public DateTime getCivilDusk() {
        return getAstroData().getCivilDusk().getEnd();
    }

    /**
     * When the calculator returns null or a sign-less result, a warning is logged and VIRGO is
     * stored. Callers therefore never receive null, and the fallback is cached like a real result
     * until the next reset.
     */
    public ZodiacSign getZodiacSign() {
        synchronized (this) {
            if (zodiacSign == null) {
                Calendar calendar = dateTime.withZone(timeZone).toCalendar(Locale.getDefault());
                ZodiacInfo signData = new ZodiacCalculator().calculate(calendar);
                if (signData != null) {
                    zodiacSign = signData.getSign();
                }
                if (zodiacSign == null) {
                    KLog.warn(TAG, "Unable to find zodiac sign");
                    zodiacSign = ZodiacSign.VIRGO;
                }
            }
        }
        return zodiacSign;
    }

    /**
     * Called by LocationData.getAstroData on every lookup. A move of 12 with the same zone id
     * resets everything, while a move of 3 keeps the cached results unless the zone id differs.
     */
    protected void updateLocation(LocationData locationData) {
        double distance = UnitHelper.distance(latitude, locationData.getLatitude(), longitude, locationData.getLongitude());
        DateTimeZone newTz = locationData.getTimeZone();

        if (distance > 10 || !newTz.getID().equals(timeZone.getID())) {
            synchronized (this) {
                solarData = null;
                astroData = null;
                zodiacSign = null;
                seasonData = null;
                latitude = locationData.getLatitude();
                longitude = locationData.getLongitude();
                timeZone = newTz;
            }
        }
    }
}
