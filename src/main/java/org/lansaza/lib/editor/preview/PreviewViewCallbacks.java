/*
 * Declares what the preview tells its host. The preview calls onPresetChanged on every new root,
 * onPreviewScrolled before redrawing a screen, and onPreviewRefresh on a long press.
 */
package org.lansaza.lib.editor.preview;

import androidx.annotation.NonNull;

import org.lansaza.lib.render.TouchEvent;

/**
 * What the {@link PreviewView} reports to its host: a new preset in the preview, a change of the
 * screen shown, a touch on a module with an action and a refresh of the preview.
 */
public interface PreviewViewCallbacks {

    void onPresetChanged();

    /**
     * Receives the same x and y that PreviewView.showScreen was given.
     */
    void onPreviewScrolled(int contextX, int contextY);

    /**
     * @return true when the touch action is not to run in the preview
     */
    boolean showTouchActionSnackbar(@NonNull TouchEvent event);

    void onPreviewRefresh();
}
