/*
 * Maps each frame rate choice to a gap between frames in ms. 16 is about 60 frames a second, 33
 * about 30, 66 about 15, and 100 exactly 10.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Max frame rate of the live engine
 */
public enum RefreshRate implements OptionLabel {
    NORMAL(33),
    HIGH(16),
    LOW(66),
    VERY_LOW(100);

    private final long maxRefreshMillis;

    RefreshRate(long maxRefreshMillis) {
        this.maxRefreshMillis = maxRefreshMillis;
    }

    /**
     * @return min time between two frames, in ms
     */
    public long getMaxRefreshMillis() {
        return maxRefreshMillis;
    }
}
