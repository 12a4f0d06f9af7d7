/*
 * Contract for moving through the alternative values of one config group: callers read current,
 * call next after a failure (optionally discarding the failed value), and can call reset.
 */
package org.lansaza.lib.remoteconfig;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Picks one value among the candidates of a remote config (an API key and its alternates): the
 * caller uses the current one and moves on to the next when it fails.
 */
public interface ConfigSelector {

    /**
     * @param removeCurrent true to drop the current value, which failed, before moving on
     * @return the next value, null when there is none left
     */
    @Nullable
    String next(boolean removeCurrent);

    @Nullable
    String current();

    @NonNull
    String getGroupId();

    void reset();
}
