/*
 * A single-method callback, so a lambda or method reference can implement it.
 */
package org.lansaza.lib.content.request;

import androidx.annotation.NonNull;

/**
 * Told which source, by its key, the entry a request returned came from.
 */
public interface CacheHitListener {
    void onCacheHit(@NonNull String sourceKey);
}
