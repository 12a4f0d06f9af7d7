/*
 * Receives screen state from ScreenReceiver: false when off, true when on.
 */
package org.lansaza.lockscreen.receivers;

public interface ScreenStateListener {
    void onScreenStateChanged(boolean isScreenOn);
}
