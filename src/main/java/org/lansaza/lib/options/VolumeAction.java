/*
 * Maps each volume action to an AudioManager.ADJUST_ direction; only SET looks at the volumes to
 * choose one.
 */
package org.lansaza.lib.options;

import android.media.AudioManager;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Change a touch action makes to a volume
 */
public enum VolumeAction implements OptionLabel {
    RAISE,
    LOWER,
    SET,
    MUTE,
    UNMUTE;

    /**
     * @param current current volume, in percent
     * @param system  current volume as cached by the broker, in percent
     * @param target  volume to reach, in percent (SET only)
     * @return the AudioManager.ADJUST_ direction that moves the volume as this action asks
     */
    public int getAndroidDirection(int current, int system, int target) {
        // RAISE, LOWER, MUTE and UNMUTE return a fixed direction whatever the volumes are.
        switch (this) {
            case RAISE:
                return AudioManager.ADJUST_RAISE;
            case LOWER:
                return AudioManager.ADJUST_LOWER;
            case MUTE:
                return AudioManager.ADJUST_MUTE;
            case UNMUTE:
                return AudioManager.ADJUST_UNMUTE;
            // SET compares the goal with the current volume: target 40 and current 60 give
            // ADJUST_LOWER, target 60 and current 40 give ADJUST_RAISE, and equal values give
            // ADJUST_SAME. The result is a direction, not an amount.
            default:
                if (target > current) {
                    return AudioManager.ADJUST_RAISE;
                } else if (target < current) {
                    return AudioManager.ADJUST_LOWER;
                }
                return AudioManager.ADJUST_SAME;
        }
    }
}
