/*
 * Operations that KServiceReceiver calls on its owner as broadcasts arrive: reloading and loading
 * presets, applying update flags, setting globals, handling each raw intent and reacting to config
 * changes.
 */
package org.lansaza.lib;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Callbacks invoked by {@link KServiceReceiver}.
 */
public interface KServiceCallbacks {
    void reloadPresets();
    void loadPreset2(@Nullable String moduleUri, int widgetId, int notificationId, boolean execute);
    void applyUpdateFlags(long updateFlag);
    void setGlobal(@NonNull String key, @NonNull Object value);
    void handleIntent(Intent intent);
    void onConfigChanged();

}
