/*
 * Immutable record of the moon on one day: its age as a whole number of days, the illuminated part
 * in percent and the phase name, all stored as given.
 */
package astrodata;

import org.lansaza.lib.astro.names.MoonPhaseName;

/**
 * The moon: age in days since the new moon, illuminated part in percent, phase.
 */
public class LunarInfo {

    private final int age;
    private final double illumination;
    private final MoonPhaseName phase;

    public LunarInfo(int age, double illumination, MoonPhaseName phase) {
        this.age = age;
        this.illumination = illumination;
        this.phase = phase;
    }

    public int getAge() {
        return age;
    }

    public double getIllumination() {
        return illumination;
    }

    public MoonPhaseName getPhase() {
        return phase;
    }
}
