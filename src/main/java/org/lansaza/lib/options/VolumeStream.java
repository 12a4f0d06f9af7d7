/*
 * Ties each volume choice to the AudioManager streams it moves together, and reads the first
 * stream as the volume of the whole group.
 */
package org.lansaza.lib.options;

import android.media.AudioManager;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Audio streams a volume action changes
 */
public enum VolumeStream implements OptionLabel {
    MEDIA(AudioManager.STREAM_MUSIC),
    /**
     * RING moves the ring and notification streams together, and the ring stream, listed first,
     * stands for both.
     */
    RING(AudioManager.STREAM_RING, AudioManager.STREAM_NOTIFICATION),
    ALARM(AudioManager.STREAM_ALARM),
    CALL(AudioManager.STREAM_VOICE_CALL),
    SYSTEM(AudioManager.STREAM_SYSTEM);

    private final int[] streamTypes;

    VolumeStream(int... streamTypes) {
        this.streamTypes = streamTypes;
    }

    /**
     * @return the AudioManager.STREAM_ types changed together
     */
    public int[] getStreamTypes() {
        // Returns the enum's own array, which every caller shares, so it must not be written to.
        return streamTypes;
    }

    /**
     * @return the stream whose volume stands for the group
     */
    public int getMainStreamType() {
        return streamTypes[0];
    }
}
