package org.lansaza.lib;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Initializes an object with a {@link Context}.
 */
public interface ContextInitializer {
    /**
     * The context is annotated non-null, so callers must not pass null.
     */
    void initialize(@NonNull Context context);
}
