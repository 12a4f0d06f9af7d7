/*
 * Reports whether the device's current UI mode type is television, treating a missing
 * UiModeManager as not a television.
 */
package org.lansaza.lib.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

public class UiModeUtils {

    public static boolean isTelevision(@androidx.annotation.NonNull Context context) {
        UiModeManager uiModeManager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        return uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
    }

}
