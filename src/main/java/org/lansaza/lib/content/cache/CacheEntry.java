/*
 * Wraps one produced value with its source's name and a size for MemoryCache. It extends
 * RefCountedContent: createOutput hands out the stored value and doRecycle clears it. isOutdatedBy
 * compares the source's last update with the timestamp inherited from the base class.
 */
package org.lansaza.lib.content.cache;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.content.source.ContentSource;

/**
 * The value a request produced from a source, as kept in MemoryCache. Its timestamp is the time it
 * was built, so a source updated after that outdates it.
 */
public class CacheEntry<OutputType> extends RefCountedContent<OutputType> {

    private final String sourceKey;
    private final int size;
    private @Nullable OutputType value;
    private @Nullable Exception error;

    /**
     * size is in the units MemoryCache counts, bytes, and at least 1 so that an empty entry still
     * takes room.
     */
    public CacheEntry(@NonNull ContentSource<?> source, @Nullable OutputType value, int size) {
        this.sourceKey = source.getName();
        this.value = value;
        // For example, FileRequest's createCacheEntry passes 0, which is stored as 1.
        this.size = Math.max(1, size);
    }

    public @Nullable OutputType getValue() {
        return value;
    }

    public @Nullable String getSourceKey() {
        return sourceKey;
    }

    public void setError(@Nullable Exception error) {
        this.error = error;
    }

    public boolean isOutdatedBy(@NonNull Context context, @NonNull ContentSource<?> source) {
        // The test is strictly greater, so an update at exactly the entry's timestamp leaves the
        // entry current.
        return source.getLastUpdate(context) > getTimestamp();
    }

    @Override
    public int getSize() {
        return size;
    }

    @Nullable
    @Override
    public OutputType createOutput() {
        return value;
    }

    /**
     * Drops the value; subclasses free what it holds first.
     */
    @Override
    protected boolean doRecycle() {
        // Returning true reports that the recycle completed.
        value = null;
        return true;
    }
}
