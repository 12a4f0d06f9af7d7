/*
 * Lists the actions a user can pick, with checks that classify them and a runner for the two
 * toggle actions through ToggleHelper; labels come from EnumOptionUtils.
 */
package org.lansaza.lib.options;

import android.content.Context;

import androidx.annotation.NonNull;

import org.lansaza.lib.KEnvType;
import org.lansaza.lib.annotation.Env;
import org.lansaza.lib.annotation.Experimental;
import org.lansaza.lib.utils.EnumOptionUtils;
import org.lansaza.lib.utils.OptionLabel;
import org.lansaza.lib.utils.ToggleHelper;
import org.lansaza.lib.annotation.Hidden;

/**
 * Actions' option
 */
public enum KustomAction implements OptionLabel {
    ADVANCED_EDITOR,
    @Env(KEnvType.LOCKSCREEN) UNLOCK,
    WEATHER_UPDATE,
    TEXT_UPDATE,
    BITMAP_UPDATE,
    NOTIF_OPEN,
    NOTIF_CLOSE,
    NOTIF_CLOSE_ALL,
    @Hidden
    TOGGLE_WIFI,
    @Hidden
    TOGGLE_BT,
    @Experimental
    CRASH;

    /**
     * Handles only TOGGLE_WIFI and TOGGLE_BT and throws IllegalArgumentException for anything
     * else; isToggle is true for exactly these two constants, so check it before calling.
     */
    public void doToggle(Context context) {
        switch (this) {
            case TOGGLE_WIFI:
                ToggleHelper.toggleWifi(context);
                break;
            case TOGGLE_BT:
                ToggleHelper.toggleBluetooth();
                break;
            default:
                throw new IllegalArgumentException("Unsupported toggle");
        }
    }

    public boolean isNotification() {
        // NOTIF_CLOSE_ALL is not counted.
        return this == NOTIF_OPEN || this == NOTIF_CLOSE;
    }

    public boolean isToggle() {
        return toString().startsWith("TOGGLE_");
    }

    @Override
    public String label(@NonNull Context context) {
        return EnumOptionUtils.getLabel(context, this);
    }
}
