/*
 * Maps each refresh choice to its minutes and converts them to milliseconds.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Min time between network (weather) updates, in minutes
 */
public enum NetworkRefreshRate implements OptionLabel {
    M15(15),
    M30(30),
    M60(60),
    M120(120),
    M240(240),
    M480(480);

    private final int minutes;

    NetworkRefreshRate(int minutes) {
        this.minutes = minutes;
    }

    public long getRefreshInMillis() {
        // The long literal makes the product a long. M15 gives 15 * 60000 = 900000 ms.
        return minutes * 60000L;
    }
}
