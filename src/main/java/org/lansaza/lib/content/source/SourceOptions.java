/*
 * Carries the options of one load into ContentSource.download: the current network state and
 * whether a cached copy must be ignored. Instances are built only through Builder, whose defaults
 * are no network info and no forced refresh, the options that requireFile uses.
 */
package org.lansaza.lib.content.source;

import android.net.NetworkInfo;

import androidx.annotation.Nullable;

/**
 * How a source loads: with which network, and whether a cached copy may be used.
 */
public class SourceOptions {

    private final @Nullable NetworkInfo networkInfo;
    private final boolean forceRefresh;

    private SourceOptions(Builder builder) {
        this.networkInfo = builder.networkInfo;
        this.forceRefresh = builder.forceRefresh;
    }

    /**
     * Without network info the network counts as down.
     */
    public boolean isNetworkAvailable() {
        // A network that is connecting or disconnected also counts as down.
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isForceRefresh() {
        return forceRefresh;
    }

    public static class Builder {
        /**
         * Unset fields stay null and false, so build() with no setters called gives offline
         * options that allow a cached copy.
         */
        private NetworkInfo networkInfo;
        private boolean forceRefresh;

        public Builder setNetworkInfo(@Nullable NetworkInfo networkInfo) {
            this.networkInfo = networkInfo;
            return this;
        }

        public Builder setForceRefresh(boolean forceRefresh) {
            this.forceRefresh = forceRefresh;
            return this;
        }

        public SourceOptions build() {
            return new SourceOptions(this);
        }
    }
}
