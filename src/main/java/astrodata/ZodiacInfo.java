/*
 * Immutable holder of a single ZodiacSign.
 */
package astrodata;

import org.lansaza.lib.astro.model.ZodiacSign;

/**
 * The sun's zodiac sign on a day.
 */
public class ZodiacInfo {

    private final ZodiacSign sign;

    public ZodiacInfo(ZodiacSign sign) {
        this.sign = sign;
    }

    public ZodiacSign getSign() {
        return sign;
    }
}
