/*
 * Bundles the eight sun and moon events of one day and place into one immutable object. Each
 * getter returns exactly the event given to the constructor. Inside an event, start and end may be
 * null when that event doesn't happen on the day.
 */
package astrodata;

/**
 * Sun and moon times of one day at one place.
 */
public class AstroInfo {

    private final AstroEvent sunrise;
    private final AstroEvent sunset;
    private final AstroEvent solarNoon;
    private final AstroEvent solarMidnight;
    private final AstroEvent moonrise;
    private final AstroEvent moonset;
    private final AstroEvent civilDawn;
    private final AstroEvent civilDusk;

    /**
     * Nothing here checks for null. A null argument comes back from its getter as null, so callers
     * that read start or end directly would fail there. Passing an event with null times marks an
     * event that doesn't happen.
     */
    public AstroInfo(AstroEvent sunrise, AstroEvent sunset, AstroEvent solarNoon, AstroEvent solarMidnight,
                     AstroEvent moonrise, AstroEvent moonset, AstroEvent civilDawn, AstroEvent civilDusk) {
        this.sunrise = sunrise;
        this.sunset = sunset;
        this.solarNoon = solarNoon;
        this.solarMidnight = solarMidnight;
        this.moonrise = moonrise;
        this.moonset = moonset;
        this.civilDawn = civilDawn;
        this.civilDusk = civilDusk;
    }

    public AstroEvent getSunrise() {
        return sunrise;
    }

    public AstroEvent getSunset() {
        return sunset;
    }

    public AstroEvent getSolarNoon() {
        return solarNoon;
    }

    public AstroEvent getSolarMidnight() {
        return solarMidnight;
    }

    public AstroEvent getMoonrise() {
        return moonrise;
    }

    public AstroEvent getMoonset() {
        return moonset;
    }

    /**
     * From the start of civil twilight to sunrise.
     */
    public AstroEvent getCivilDawn() {
        return civilDawn;
    }

    /**
     * From sunset to the end of civil twilight.
     */
    public AstroEvent getCivilDusk() {
        return civilDusk;
    }
}
