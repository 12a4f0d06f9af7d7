/*
 * Maps an AudioManager ringer mode to a constant; any value other than silent or vibrate, unknown
 * ones included, becomes NORMAL.
 */
package org.lansaza.lib.brokers;

import android.media.AudioManager;

/**
 * The device's ringer mode.
 */
public enum RingerMode {
    NORMAL,
    VIBRATE,
    SILENT;

    public static RingerMode fromAudioManagerMode(int mode) {
        if (mode == AudioManager.RINGER_MODE_SILENT) {
            return SILENT;
        } else if (mode == AudioManager.RINGER_MODE_VIBRATE) {
            return VIBRATE;
        }
        return NORMAL;
    }
}
