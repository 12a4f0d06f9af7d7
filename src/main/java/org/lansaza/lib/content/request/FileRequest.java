/*
 * Base for requests that read a source's local file. fetch asks the source for the file, hands it
 * to the subclass's parse and sizes the entry from the file's length. createCacheEntry instead
 * passes 0, which CacheEntry raises to 1. The cache class and source default to plain CacheEntry
 * and a DefaultContentSource for the output class.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

import org.lansaza.lib.KContext;
import org.lansaza.lib.content.cache.CacheEntry;
import org.lansaza.lib.content.source.ContentSource;
import org.lansaza.lib.content.source.DefaultContentSource;

/**
 * A request whose output is parsed from the local file of its source. The entry counts twice the
 * file's length, as text held in memory takes about that.
 */
abstract class FileRequest<OutputType, RequestType extends FileRequest<OutputType, RequestType>>
        extends ContentRequest<OutputType, CacheEntry<OutputType>, RequestType> {

    FileRequest(@NonNull Context context, RequestBuilder<?, OutputType, RequestType> builder) {
        super(context, builder);
    }

    /**
     * Runs in fetch; an exception here ends the fetch without an entry.
     */
    protected abstract @NonNull OutputType parse(@NonNull File file) throws Exception;

    @Override
    protected @NonNull CacheEntry<OutputType> createCacheEntry(@NonNull ContentSource<?> source, @Nullable OutputType output) {
        return new CacheEntry<>(source, output, 0);
    }

    @Override
    protected @NonNull CacheEntry<OutputType> fetch(@NonNull Context context, @NonNull ContentSource<?> source) throws Exception {
        File file = source.requireFile(context);
        // The length is a long, so the doubled value is clamped before the int cast. A 3000-byte
        // file counts 6000, and anything over about 1 GiB counts Integer.MAX_VALUE.
        return new CacheEntry<>(source, parse(file), (int) Math.min(Integer.MAX_VALUE, file.length() * 2));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected @NonNull Class<CacheEntry<OutputType>> getCacheClass() {
        // A class object can't carry type arguments, so the raw class is cast through a wildcard.
        return (Class<CacheEntry<OutputType>>) (Class<?>) CacheEntry.class;
    }

    @Override
    protected @NonNull DefaultContentSource<?> createSource(@Nullable KContext ktx) {
        return new DefaultContentSource<>(getOutputClass());
    }
}
