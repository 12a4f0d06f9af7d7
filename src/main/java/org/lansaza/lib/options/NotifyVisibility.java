/*
 * Maps each lock screen choice to one of Android's Notification visibility constants, which is
 * used for the notification and its channel alike.
 */
package org.lansaza.lib.options;

import android.app.Notification;

import org.lansaza.lib.utils.OptionLabel;

/**
 * What the notification shows on the lock screen
 */
public enum NotifyVisibility implements OptionLabel {
    /**
     * Public shows everything, private hides the content, and secret hides the whole notification
     * on a secure lock screen.
     */
    SHOW_ON_LOCK_SCREEN(Notification.VISIBILITY_PUBLIC),
    HIDE_CONTENT_ON_LOCK_SCREEN(Notification.VISIBILITY_PRIVATE),
    HIDE_ON_LOCK_SCREEN(Notification.VISIBILITY_SECRET);

    private final int channelVisibility;

    NotifyVisibility(int channelVisibility) {
        this.channelVisibility = channelVisibility;
    }

    /**
     * @return the lock screen visibility of the notification and its channel
     */
    public int getChannelVisibility() {
        return channelVisibility;
    }
}
