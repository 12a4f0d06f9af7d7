/*
 * Picks whether a movie module loops, plays once or runs in manual mode.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Playback of a movie module
 */
public enum MovieMode implements OptionLabel {
    LOOP,
    ONCE,
    MANUAL
}
