/*
 * Lists the music controls a touch action can send, including opening an app and changing the
 * volume.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Music control sent by a touch action
 */
public enum MusicAction implements OptionLabel {
    PLAY_PAUSE,
    NEXT,
    PREVIOUS,
    OPEN_APP,
    VOLUME_UP,
    VOLUME_DOWN
}
