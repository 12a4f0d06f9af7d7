/*
 * Immutable holder that pairs the astronomical dawn and dusk events of a day with that day's
 * LunarInfo, all stored as given.
 */
package astrodata;

/**
 * Astronomical twilight of one day, and the moon of that day.
 */
public class SolarInfo {

    private final AstroEvent astroDawn;
    private final AstroEvent astroDusk;
    private final LunarInfo lunarInfo;

    public SolarInfo(AstroEvent astroDawn, AstroEvent astroDusk, LunarInfo lunarInfo) {
        this.astroDawn = astroDawn;
        this.astroDusk = astroDusk;
        this.lunarInfo = lunarInfo;
    }

    public AstroEvent getAstroDawn() {
        return astroDawn;
    }

    public AstroEvent getAstroDusk() {
        return astroDusk;
    }

    public LunarInfo getLunarInfo() {
        return lunarInfo;
    }
}
