/*
 * Reports whether battery saver is on and whether any display is in a state other than off.
 */
package org.lansaza.lib.utils;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.PowerManager;
import android.view.Display;

import androidx.annotation.NonNull;

public class PowerDisplayUtils {

    public static boolean isPowerSaveMode(@NonNull Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing power service counts as not in power-save mode.
        return pm != null && pm.isPowerSaveMode();
    }

    public static boolean isAnyDisplayOn(Context context) {
        DisplayManager mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        if (mDisplayManager != null) {
            try {
                Display[] displays = mDisplayManager.getDisplays();
                if (displays != null) {
                    for (Display d : displays) {
                        // Any state other than STATE_OFF counts as on, including doze states.
                        if (d != null && d.getState() != Display.STATE_OFF)
                            return true;
                    }
                }
            } catch (Exception e) {
                // On failure, the exception is reported and the display is assumed to be on.
                DebugInfoProvider.instance.reportException(context, e);
                return true;
            }

        }
        // Reached when there is no display manager, when getDisplays returns null, or when every
        // display is off.
        return false;
    }
}
