/*
 * A process-wide memory cache built from two LRU caches, each weighing entries by their own
 * reported size. Entries that report themselves cacheable go into a dynamic cache sized from
 * device memory and screen size; all others go into a fixed cache. Lookups try the dynamic cache
 * first, then the fixed one. Trimming empties only the dynamic cache, while clearAll empties both.
 * Entries that are evicted or replaced are recycled through the removal callback.
 */
package org.lansaza.lib.content.cache;

import android.content.Context;
import android.graphics.Point;
import android.util.LruCache;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.cache.MemorySizeCalculator;

import org.lansaza.config.BuildEnv;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KLog;
import org.lansaza.lib.utils.ScreenUtils;

public class MemoryCache {

    /**
     * Created lazily by getInstance, so the first caller's context fixes the dynamic size for the
     * rest of the process.
     */
    private static MemoryCache sInstance = null;
    private static final String TAG = KLog.tagFor(MemoryCache.class);
    private final SizedLruCache mFixedCache;
    private final SizedLruCache mDynamicCache;

    private MemoryCache(@NonNull Context context) {
        int dynamicCacheSize = computeCacheSize(context);
        mDynamicCache = new SizedLruCache(dynamicCacheSize);
        // The fixed cache has a budget of 5 * 1024 * 1024 in the units that entries report from
        // getSize.
        mFixedCache = new SizedLruCache(5 * 1024 * 1024);
    }

    private static int computeCacheSize(@NonNull Context context) {
        // Glide's calculator derives a size from the device's memory. Low-memory builds pass
        // smaller multipliers (0.1 and 0.3 instead of 0.3 and 0.9).
        MemorySizeCalculator.Builder builder = new MemorySizeCalculator.Builder(context);
        int memoryCacheSize = builder
                .setLowMemoryMaxSizeMultiplier(BuildEnv.isLowMemory() ? 0.1f : 0.3f)
                .setMaxSizeMultiplier(BuildEnv.isLowMemory() ? 0.3f : 0.9f)
                .build()
                .getMemoryCacheSize();

        if (!BuildEnv.isLowMemory()) {
            Point screenSize = ScreenUtils.getScreenSize(context);
            // Four bytes per pixel times three screens: 1080 x 1920 gives 24,883,200 bytes, logged
            // as 23 MB. The larger of this figure and Glide's figure is used.
            int screenCacheSize = screenSize.x * screenSize.y * 4 * 3;
            // The editor process uses half of the screen based size
            memoryCacheSize = Math.max(memoryCacheSize,
                    KAppUtils.isEditorProcess(context) ? screenCacheSize / 2 : screenCacheSize);
        }
        KLog.info(TAG, "Creating memory cache: %dMB", memoryCacheSize / 1024 / 1024);
        return memoryCacheSize;
    }

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized MemoryCache getInstance(@NonNull Context context) {
        if (sInstance == null) {
            sInstance = new MemoryCache(context);
        }
        return sInstance;
    }

    public void clearAll() {
        KLog.info(TAG, "Cleaning all memory caches");
        try {
            mDynamicCache.evictAll();
            mFixedCache.evictAll();
        } catch (Exception e) {
            KLog.info(TAG, "Unable to evict cache: " + e.getMessage());
        }
    }

    @Nullable
    public CacheEntry get(@NonNull String key) {
        // A key present in both caches resolves to the dynamic entry.
        CacheEntry cacheEntry = mDynamicCache.get(key);
        if (cacheEntry == null) {
            cacheEntry = mFixedCache.get(key);
        }
        return cacheEntry;
    }

    public void put(@NonNull String key, @NonNull CacheEntry cacheEntry) {
        // Entries are routed by isCacheable, so one key put with different flags can end up in
        // both caches.
        if (cacheEntry.isCacheable()) {
            mDynamicCache.put(key, cacheEntry);
        } else {
            mFixedCache.put(key, cacheEntry);
        }
    }

    public void trimToMinimum() {
        KLog.info(TAG, "Trimming cache to minimum");
        try {
            mDynamicCache.evictAll();
        } catch (Exception e) {
            KLog.info(TAG, "Unable to evict cache: " + e.getMessage());
        }
    }

    private static class SizedLruCache extends LruCache<String, CacheEntry> {

        private SizedLruCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected int sizeOf(String key, CacheEntry value) {
            // The sum of getSize values is what gets compared against the cache's maximum size.
            return value.getSize();
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, CacheEntry oldValue, CacheEntry newValue) {
            super.entryRemoved(evicted, key, oldValue, newValue);
            // An entry is recycled when it is evicted or replaced by a new value. A plain remove
            // (not evicted, no new value) leaves it alone, and entries already recycled are
            // skipped.
            if ((evicted || newValue != null) && oldValue != null && !oldValue.isRecycled()) {
                // Results unused
                size();
                maxSize();
                oldValue.recycle();
            }
        }
    }
}
