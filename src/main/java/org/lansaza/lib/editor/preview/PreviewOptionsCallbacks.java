/*
 * Declares the calls the options bar makes on its host: one for each background picked, one for
 * each option flipped, and one for each move of the preview.
 */
package org.lansaza.lib.editor.preview;

import androidx.annotation.NonNull;

/**
 * What the {@link PreviewOptionsBar} reports to its host: the background picked, an option
 * toggled (with the action to broadcast for it) and the screen asked for (one-based).
 */
public interface PreviewOptionsCallbacks {

    void onPreviewBgChanged(@NonNull String bg);

    void onOptionToggled(String key, boolean value, String extra);

    void onPreviewPanned(int startX, int startY);
}
