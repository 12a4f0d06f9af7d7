/*
 * Pairs each bar setting with its bar count, and maps a stored count back to a constant.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Number of bars the audio spectrum is split in; ALL (0) follows the whole spectrum
 */
public enum VisualizerBars implements OptionLabel {
    ALL(0),
    B2(2),
    B4(4),
    B8(8),
    B16(16),
    B32(32);

    private final int bars;

    VisualizerBars(int bars) {
        this.bars = bars;
    }

    public int bars() {
        return bars;
    }

    /**
     * @return the constant with the given number of bars, ALL if none matches
     */
    public static VisualizerBars fromInt(int bars) {
        // Linear search over the six constants: fromInt(16) gives B16, while 10 or any other
        // unlisted count falls back to ALL, the same as 0.
        for (VisualizerBars value : values()) {
            if (value.bars == bars) {
                return value;
            }
        }
        return ALL;
    }
}
