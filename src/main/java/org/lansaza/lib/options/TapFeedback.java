/*
 * Plays the chosen feedback through the context's system services when execute is called; NONE
 * does nothing.
 */
package org.lansaza.lib.options;

import android.content.Context;
import android.media.AudioManager;
import android.os.Vibrator;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Feedback given when a touch action runs
 */
public enum TapFeedback implements OptionLabel {
    NONE,
    VIBRATE,
    SOUND;

    /**
     * Gives this feedback: a short vibration or the key click sound
     */
    public void execute(Context context) {
        if (this == VIBRATE) {
            Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            // getSystemService gives null when the service is missing, and the feedback is then
            // skipped without an error.
            if (vibrator != null) {
                // Vibrates for 20 milliseconds.
                vibrator.vibrate(20);
            }
        } else if (this == SOUND) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
        }
    }
}
