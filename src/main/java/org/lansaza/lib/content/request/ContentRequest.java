/*
 * Base for a keyed request that turns a content source into a typed output and keeps it in a
 * shared memory cache under the request key. The constructor resolves the builder's settings,
 * filling in defaults for expiration, refresh interval and load strategy, and picks a primary and
 * a fallback source. Callers read through getEntry or getOutput, which go through load. Load
 * reuses the cached entry unless isCacheOutdated rejects it, and otherwise either fetches on the
 * calling thread or hands the request to the RequestManager queue, depending on the strategy.
 * Subclasses supply fetch, createCacheEntry, createSource and the cache and output classes.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.config.NotificationSettings;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.content.cache.CacheEntry;
import org.lansaza.lib.content.cache.MemoryCache;
import org.lansaza.lib.content.source.ContentSource;
import org.lansaza.lib.content.source.DefaultContentSource;
import org.lansaza.lib.utils.StringUtils;

public abstract class ContentRequest<OutputType,
        CacheType extends CacheEntry<OutputType>,
        RequestType extends ContentRequest<OutputType, CacheType, ?>> {

    private static final String TAG = KLog.tagFor(ContentRequest.class);
    private final CacheHitListener listener;
    private final String key;
    private final @Nullable String group;
    private final UpdateFlags params;
    private final LoadStrategy loadStrategy;
    private final RequestManager manager;
    private final ContentSource<?> source;
    private final ContentSource<?> fallbackSource;
    /**
     * Refresh interval and expiration are in seconds, matching the seconds delta computed in
     * shouldUpdate.
     */
    private final int refreshInterval;
    private final int expiration;
    /**
     * maxAge is in milliseconds and is compared against wall-clock millis in isExpired.
     */
    private final int maxAge;
    private final boolean noCache;
    private final boolean disabled;
    /**
     * Wall-clock millis of the last getEntry that returned an entry. While it stays zero,
     * isExpired never expires the request by age.
     */
    private long lastFetchTime = 0;

    @SuppressWarnings("WeakerAccess")
    protected ContentRequest(@NonNull Context context, RequestBuilder<?, OutputType, RequestType> builder) {
        this.group = RequestBuilder.getGroup(builder);
        this.key = RequestBuilder.getKey(builder);
        this.manager = RequestBuilder.getManager(builder);
        this.params = RequestBuilder.getParams(builder);
        this.noCache = RequestBuilder.isNoCache(builder);
        this.disabled = RequestBuilder.isDisabled(builder);
        this.listener = RequestBuilder.getListener(builder);
        this.maxAge = RequestBuilder.getMaxAge(builder);
        // An expiration of zero or less falls back to the settings' network refresh interval,
        // converted to seconds.
        this.expiration = RequestBuilder.getExpiration(builder) > 0 ? RequestBuilder.getExpiration(builder) : getDefaultExpiration(context);
        // A positive builder value wins. Otherwise a ready KContext makes the refresh interval
        // equal to the expiration, and a missing or not-ready one takes the settings default in
        // seconds.
        this.refreshInterval = RequestBuilder.getRefreshInterval(builder) > 0
                ? RequestBuilder.getRefreshInterval(builder)
                : ((builder.context != null) && builder.context.isReady()
                ? this.expiration
                : getDefaultRefreshInterval(context) );
        // A null builder strategy takes the default of the current environment type for the
        // builder's KContext.
        this.loadStrategy = RequestBuilder.getLoadStrategy(builder) != null
                ? RequestBuilder.getLoadStrategy(builder)
                : KAppUtils.getEnvType().getDefaultLoadStrategy(builder.context);

        final KContext ktx = builder.context;

        ContentSource<?> primarySource = ContentSource.create(RequestBuilder.getPrimarySource(builder), ktx);
        ContentSource<?> fallbackSource = ContentSource.create(RequestBuilder.getFallbackSource(builder), ktx);

        // If no primary source is built, the fallback is promoted to primary, so a fallback never
        // exists without a primary. If both are missing, the subclass builds a default source.
        if (primarySource == null) {
            primarySource = fallbackSource;
            fallbackSource = null;
        }

        if (primarySource == null) {
            primarySource = createSource(ktx);
        }

        this.source = primarySource;
        this.fallbackSource = fallbackSource;
        if (ktx == null) {
            KLog.warn(TAG, "Content source with no KContext: " + this);
        }
    }

    /**
     * Returns the entry only if it has this request's cache class. An entry of another type under
     * the same key is logged and treated as a miss.
     */
    private @Nullable CacheType getCachedEntry(@NonNull Context context) {
        CacheEntry<?> entry = MemoryCache.getInstance(context).get(getKey());
        if (getCacheClass().isInstance(entry)) {
            return getCacheClass().cast(entry);
        }
        if (entry != null) {
            KLog.warn(TAG, "Found invalid cache entry for key: " + getKey());
        }
        return null;
    }

    private @Nullable ContentSource<?> getFallbackSource() {
        return fallbackSource;
    }

    private boolean isDisabled() {
        return disabled;
    }

    protected abstract @NonNull CacheType createCacheEntry(@NonNull ContentSource<?> source, @Nullable OutputType output);

    /**
     * A request expires once its source reports itself invalid, or once more than maxAge
     * milliseconds have passed since the last getEntry that returned an entry. RequestManager
     * drops expired requests from its registry.
     */
    public final boolean isExpired() {
        return source.isInvalid() ||
                (lastFetchTime != 0 && (System.currentTimeMillis() - lastFetchTime) > this.maxAge);
    }

    public final @Nullable OutputType getOutput(@NonNull Context context) {
        CacheType entry = getEntry(context);
        return entry != null ? entry.getValue() : null;
    }

    /**
     * Loads with the request's own strategy and no forced download. The listener hears only about
     * entries that carry a source key. Any non-null entry, cached or freshly loaded, stamps
     * lastFetchTime.
     */
    public final @Nullable CacheType getEntry(@NonNull Context context) {
        CacheType entry = load(context, loadStrategy, false);
        if (listener != null && entry != null && entry.getSourceKey() != null) {
            listener.onCacheHit(entry.getSourceKey());
        }
        if (entry != null) {
            lastFetchTime = System.currentTimeMillis();
        }
        return entry;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality and hashCode use only the key, so the manager's map and queue treat two
        // requests with the same key as one.
        return obj instanceof ContentRequest && ((ContentRequest<?, ?, ?>)obj).getKey().equals(getKey());
    }

    protected abstract @NonNull Class<CacheType> getCacheClass();

    protected final @NonNull ContentSource<?> getSource() {
        return source;
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    public final @Nullable String getGroup() {
        return group;
    }

    /**
     * Settings hold milliseconds, and dividing by 1000 yields the seconds that shouldUpdate
     * compares against.
     */
    protected int getDefaultExpiration(@NonNull Context context) {
        return (int) NotificationSettings.Companion.getInstance(context).getNetworkRefreshInterval() / 1000;
    }

    protected int getDefaultRefreshInterval(@NonNull Context context) {
        return (int) NotificationSettings.Companion.getInstance(context).getDefaultRefreshInterval() / 1000;
    }

    protected final @NonNull LoadStrategy getLoadStrategy() {
        return loadStrategy;
    }

    protected abstract @NonNull Class<OutputType> getOutputClass();

    protected abstract @NonNull DefaultContentSource<?> createSource(@Nullable KContext ktx);

    @SuppressWarnings("WeakerAccess")
    public final String getKey() {
        return key;
    }

    public final String getSourceName() {
        return source.getName();
    }

    public final @NonNull UpdateFlags getParams() {
        return params;
    }

    /**
     * Subclasses add their own checks after calling this. A null entry, or one the entry itself
     * reports as outdated by the current source, counts as outdated.
     */
    @CallSuper
    protected boolean isCacheOutdated(@NonNull Context context, @Nullable CacheType entry) {
        if (entry == null) {
            return true;
        }
        if (entry.isOutdatedBy(context, this.source)) {
            return true;
        }
        return false;
    }

    @SuppressWarnings("SimplifiableIfStatement")
    protected boolean shouldUpdate(@NonNull Context context) {
        if (isDisabled()) {
            return false;
        }
        if (!source.isAvailable(context)) {
            return source.canRetry(context);
        }
        long lastUpdate = source.getLastUpdate(context);
        long lastUpdateDelta = (System.currentTimeMillis() - lastUpdate) / 1000;
        if (lastUpdateDelta > expiration) {
            return source.canRetry(context);
        }
        if (source.isCached() && refreshInterval > 0 && lastUpdateDelta <= refreshInterval) {
            return false;
        }
        if (!source.isCached() && source.isPushed()) {
            // Always update push request manually
            return true;
        }
        if (source.isOutdated(context)) {
            return source.canRetry(context);
        }
        return false;
    }

    /**
     * True with a cached entry of the right type, or when the request loads synchronously and its
     * source can be read now.
     */
    public final boolean isAvailable(@NonNull Context context) {
        return getCachedEntry(context) != null
                || (loadStrategy == LoadStrategy.NEVER_QUEUE && getSource().isAvailable(context));
    }

    @Override
    public String toString() {
        return getSource().getName()
                + "?output=" + getOutputClass().getSimpleName()
                + "&request=" + getKey()
                + "&strategy=" + loadStrategy
                + "&nocache=" + noCache;
    }

    protected final @Nullable CacheType load(
            @NonNull Context context, LoadStrategy loadStrategy, boolean forceDownload) {
        // Try loading directly from memory cache
        CacheType cache = getCachedEntry(context);
        // forceDownload treats the cache as outdated even when every subclass check passes.
        boolean outdated = forceDownload || isCacheOutdated(context, cache);

        if (outdated || noCache) {
            // Only NEVER_QUEUE loads on the calling thread. With noCache set, a load is attempted
            // on every call even when the cache is fresh.
            if (loadStrategy == LoadStrategy.NEVER_QUEUE) {
                // If need to load it now on this thread, do it

                ContentSource<?> loadSource;

                // Let the source to be loaded
                CacheType loaded = null;
                Exception lastError = null;

                // The primary is tried first. The fallback is tried only if the primary was
                // unavailable or its fetch threw. lastError keeps the most recent exception.
                if (getSource().isAvailable(context)) {
                    loadSource = getSource();
                    try {
                        loaded = fetch(context, loadSource);
                    } catch (Exception e) {
                        KLog.warn(TAG, "Source available but invalid: " + this, e);
                        lastError = e;
                    }
                }

                if (loaded == null && getFallbackSource() != null && getFallbackSource().isAvailable(context)) {
                    loadSource = getFallbackSource();
                    try {
                        loaded = fetch(context, loadSource);
                    } catch (Exception e) {
                        lastError = e;
                        KLog.warn(TAG, "Fallback available but invalid: " + getFallbackSource(), lastError);
                    }
                }

                if (loaded != null) {
                    // After a fallback success the entry carries the primary's exception. After a
                    // primary success it carries null.
                    loaded.setError(lastError);

                    // Save it in memory
                    if (noCache) {
                        // Do not cache the output, store an empty entry holding the error instead
                        CacheType entryWithError = createCacheEntry(getSource(), null);
                        // With noCache the fresh output goes back to the caller, but the cache
                        // keeps only a placeholder entry holding the error, so the next call loads
                        // again.
                        entryWithError.setError(lastError);
                        MemoryCache.getInstance(context).put(getKey(), entryWithError);
                    } else {
                        MemoryCache.getInstance(context).put(getKey(), loaded);
                    }
                    return loaded;
                } else if (getSource().isAvailable(context)) {
                    // Both attempts failed while the primary is available. The previous cached
                    // value, if any, is re-stored in a new entry that also carries the error, so
                    // callers keep old content and can still see the failure.
                    KLog.warn(TAG, "Source failed, marking as invalid: " + this);
                    CacheType entry = createCacheEntry(getSource(), cache != null ? cache.getValue() : null);
                    entry.setError(lastError);
                    MemoryCache.getInstance(context).put(getKey(), entry);
                    return entry;
                }
            } else if (outdated) {
                // Else if the request strategy is delayed, enqueue and return the cache
                if (this.loadStrategy == LoadStrategy.ALWAYS_QUEUE) {
                    // The check uses the request's own strategy rather than the parameter. Only
                    // ALWAYS_QUEUE is queued here; other strategies just return the stale cache.
                    manager.enqueue(this);
                }
            }
        }

        // Reached when the cache is fresh, when a queued strategy deferred the work, or when no
        // source could be read. The cached entry is returned as is, possibly null.
        return cache;
    }

    public final long getAge(@NonNull Context context) {
        CacheType cache = getCachedEntry(context);
        // The entry's timestamp is returned, or 0 when nothing is cached.
        return cache != null ? cache.getTimestamp() : 0;
    }

    protected abstract @NonNull CacheType fetch(@NonNull Context context, @NonNull ContentSource<?> source) throws Exception;

    /**
     * True when the cache was written after the last getEntry, for instance by a background load,
     * or when the cache is missing or outdated.
     */
    public final boolean hasNewerEntry(@NonNull Context context) {
        CacheType cache = getCachedEntry(context);
        if (cache != null && cache.getTimestamp() > lastFetchTime) {
            return true;
        }
        return isCacheOutdated(context, cache);
    }

    public final boolean isCacheStale(@NonNull Context context) {
        CacheType cache = getCachedEntry(context);
        return isCacheOutdated(context, cache);
    }

    /**
     * Collects settings through chained setters that return self(). The package-level static
     * getters let the request constructor read them. Zero refresh interval and expiration and a
     * null strategy mean the constructor picks defaults. maxAge defaults to one day in
     * milliseconds.
     */
    public abstract static class RequestBuilder<B extends RequestBuilder<B, OutputType, RequestType>,
            OutputType, RequestType extends ContentRequest<OutputType, ?, ?>> {

        private final RequestManager manager;
        private final String key;
        private UpdateFlags params;
        private String primarySource, fallbackSource;
        private String group = null;
        protected KContext context = null;
        private LoadStrategy loadStrategy = null;
        private int refreshInterval = 0;
        private int expiration = 0;
        private boolean noCache = false;
        private boolean disabled = false;
        private int maxAge = 24 * 60 * 60 * 1000;  // 1 day
        private CacheHitListener listener = null;

        protected RequestBuilder(@NonNull RequestManager manager, @NonNull String key) {
            this.params = new UpdateFlags();
            this.manager = manager;
            this.key = key;
        }

        static String getFallbackSource(RequestBuilder builder) {
            return builder.fallbackSource;
        }

        static RequestManager getManager(RequestBuilder builder) {
            return builder.manager;
        }

        static String getPrimarySource(RequestBuilder builder) {
            return builder.primarySource;
        }

        static String getGroup(RequestBuilder builder) {
            return builder.group;
        }

        static boolean isDisabled(RequestBuilder builder) {
            return builder.disabled;
        }

        static boolean isNoCache(RequestBuilder builder) {
            return builder.noCache;
        }

        static int getMaxAge(RequestBuilder builder) {
            return builder.maxAge;
        }

        static LoadStrategy getLoadStrategy(RequestBuilder builder) {
            return builder.loadStrategy;
        }

        static int getExpiration(RequestBuilder builder) {
            return builder.expiration;
        }

        static int getRefreshInterval(RequestBuilder builder) {
            return builder.refreshInterval;
        }

        static CacheHitListener getListener(RequestBuilder builder) {
            return builder.listener;
        }

        static String getKey(RequestBuilder builder) {
            return builder.key;
        }

        static UpdateFlags getParams(RequestBuilder builder) {
            return builder.params;
        }

        /**
         * Control characters are stripped from source names before ContentSource.create sees them.
         */
        public B setPrimarySource(@Nullable String source) {
            primarySource = StringUtils.stripControlChars(source);
            return self();
        }

        public B addParams(UpdateFlags updateFlags) {
            // The flags merge into the builder's own UpdateFlags, which the request exposes
            // through getParams and the manager matches in getReady.
            this.params.merge(updateFlags);
            return self();
        }

        /**
         * Creates the request and registers it under its key, replacing any earlier request with
         * that key. An ALWAYS_QUEUE request with no usable cache is queued at once, so the next
         * drain loads it.
         */
        public final RequestType build(@NonNull Context context) {
            RequestType request = createRequest(context);
            manager.register(request);
            if (request.getLoadStrategy() == LoadStrategy.ALWAYS_QUEUE
                    && request.isCacheStale(context)) {
                manager.enqueue(request);
            }
            return request;
        }

        protected abstract RequestType createRequest(@NonNull Context context);

        protected final B self() {
            //noinspection unchecked
            return (B) this;
        }

        public B setGroup(String group) {
            this.group = group;
            return self();
        }

        public B setDisabled(boolean disabled) {
            this.disabled = disabled;
            return self();
        }

        public B setNoCache(boolean noCache) {
            this.noCache = noCache;
            return self();
        }

        public B setMaxAge(int time) {
            this.maxAge = time;
            return self();
        }

        public B setFallbackSource(@Nullable String source) {
            this.fallbackSource = StringUtils.stripControlChars(source);
            return self();
        }

        public B setContext(KContext context) {
            this.context = context;
            return self();
        }

        public B setLoadStrategy(LoadStrategy loadStrategy) {
            this.loadStrategy = loadStrategy;
            return self();
        }

        public B setExpiration(int expiration) {
            this.expiration = expiration;
            return self();
        }

        public B setRefreshInterval(int refreshInterval) {
            this.refreshInterval = refreshInterval;
            return self();
        }

        public B setListener(CacheHitListener listener) {
            this.listener = listener;
            return self();
        }
    }
}
