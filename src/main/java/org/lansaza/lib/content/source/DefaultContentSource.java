/*
 * The source for requests that were given no uri: it reports itself unavailable and not retryable,
 * and loads null. Its name comes only from the content class.
 */
package org.lansaza.lib.content.source;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The source of a request that was given no uri: it has nothing to load and never asks for a
 * retry.
 */
public class DefaultContentSource<OutputType> extends ContentSource<OutputType> {

    private final Class<OutputType> contentClass;

    public DefaultContentSource(@NonNull Class<OutputType> contentClass) {
        super("default://" + contentClass.getSimpleName().toLowerCase());
        this.contentClass = contentClass;
    }

    @Override
    public @NonNull Class<OutputType> getContentClass() {
        return contentClass;
    }

    @Override
    public boolean isAvailable(@NonNull Context context) {
        return false;
    }

    @Override
    public boolean canRetry(@NonNull Context context) {
        return false;
    }

    @Override
    public @Nullable OutputType loadContent(@NonNull Context context, @NonNull SourceOptions options) {
        return null;
    }
}
