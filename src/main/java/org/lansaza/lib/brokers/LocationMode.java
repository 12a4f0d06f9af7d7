/*
 * Reads the secure location-mode setting and maps its four platform values to constants. A missing
 * setting or any other value gives null, so callers must handle an unknown mode.
 */
package org.lansaza.lib.brokers;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.Nullable;

/**
 * The device's location mode, as the secure setting holds it.
 */
@SuppressWarnings("deprecation")
public enum LocationMode {
    OFF,
    SENSORS_ONLY,
    BATTERY_SAVING,
    HIGH_ACCURACY;

    /**
     * @return the current mode, or null when the setting can't be read
     */
    @Nullable
    public static LocationMode getCurrent(Context context) {
        try {
            // The platform constants are compile-time ints, so they can serve as case labels; the
            // enum's deprecation suppression covers their use.
            switch (Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE)) {
                case Settings.Secure.LOCATION_MODE_OFF:
                    return OFF;
                case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                    return SENSORS_ONLY;
                case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    return BATTERY_SAVING;
                case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    return HIGH_ACCURACY;
            }
        } catch (Settings.SettingNotFoundException ignored) {
        }
        return null;
    }
}
