package org.lansaza.lib.render;

import androidx.annotation.NonNull;

/**
 * Lets a caller veto a touch event or take it over before TouchEvent runs its own action.
 */
public interface TouchAdapter {

    /**
     * True means the adapter handled the event; execute then returns true.
     */
    boolean interceptEvent(@NonNull TouchEvent event);

    /**
     * Checked first. False makes execute return false without acting.
     */
    boolean allowEvent(@NonNull TouchEvent event);

}
