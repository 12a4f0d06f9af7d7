/*
 * Reordering the constants changes every ordinal: NONE is zero and PLAYING is three.
 */
package org.lansaza.lib.music;

/**
 * Playback state of the current player. The ordinal travels through IMediaService.
 */
public enum MediaState {
    NONE,
    STOPPED,
    PAUSED,
    PLAYING
}
