/*
 * Lists the actions a touch can run and groups them: the three launch constants count as intents,
 * and those three plus OPEN_LINK are the only ones with a target device.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.KEnvType;
import org.lansaza.lib.annotation.Env;
import org.lansaza.lib.utils.OptionLabel;

/**
 * Action run by a touch event
 */
public enum TouchAction implements OptionLabel {
    NONE,
    LAUNCH_APP,
    LAUNCH_SHORTCUT,
    LAUNCH_ACTIVITY,
    OPEN_LINK,
    SWITCH_GLOBAL,
    KUSTOM_ACTION,
    MUSIC,
    CHANGE_VOLUME,
    TRIGGER_FLOW,
    @Env(KEnvType.WATCHFACE) OPEN_COMPLICATION,
    DISABLED;

    /**
     * @return true if the action launches the event's intent
     */
    public boolean isIntent() {
        return this == LAUNCH_APP || this == LAUNCH_SHORTCUT || this == LAUNCH_ACTIVITY;
    }

    /**
     * @return true if the action can run on a chosen device (phone or watch)
     */
    public boolean hasTarget() {
        // OPEN_LINK is the one action that takes a target without launching an intent.
        return isIntent() || this == OPEN_LINK;
    }
}
