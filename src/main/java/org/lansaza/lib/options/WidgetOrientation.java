/*
 * Turns the orientation setting into a Configuration.ORIENTATION_ value, fixed for PORTRAIT and
 * LANDSCAPE and read from the device for DEFAULT.
 */
package org.lansaza.lib.options;

import android.content.Context;
import android.content.res.Configuration;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Orientation widgets are drawn for; DEFAULT follows the device
 */
public enum WidgetOrientation implements OptionLabel {
    DEFAULT,
    PORTRAIT,
    LANDSCAPE;

    /**
     * @return the Configuration.ORIENTATION_ value to draw widgets for
     */
    public int getOrientation(Context context) {
        if (this == PORTRAIT) {
            return Configuration.ORIENTATION_PORTRAIT;
        } else if (this == LANDSCAPE) {
            return Configuration.ORIENTATION_LANDSCAPE;
        }
        // DEFAULT reads the context's current configuration, so the answer changes when the device
        // rotates.
        return context.getResources().getConfiguration().orientation;
    }
}
