/*
 * Decodes an animated file into a Movie. fetch has the source provide a local file, decodes it
 * with Movie.decodeFile and wraps the result in an entry sized by createCacheEntry. The builder
 * adds no settings of its own; it only creates this request with the base width, height and blur.
 */
package org.lansaza.lib.content.request;

import android.content.Context;
import android.graphics.Movie;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import org.lansaza.lib.content.cache.CacheEntry;
import org.lansaza.lib.content.source.ContentSource;

/**
 * An animation decoded for drawing on a canvas, frame by frame at a given time.
 */
public class CpuBitmapRequest extends BaseBitmapRequest<Movie, CacheEntry<Movie>, CpuBitmapRequest> {

    CpuBitmapRequest(@NonNull Context context, CpuBitmapRequestBuilder builder) {
        super(context, builder);
    }

    /**
     * Counted as one decoded frame of four bytes a pixel.
     */
    @Override
    protected @NonNull CacheEntry<Movie> createCacheEntry(@NonNull ContentSource<?> source, @Nullable Movie output) {
        // A 200x100 animation counts 200*100*4 = 80000 bytes. A null movie counts 0, which
        // CacheEntry raises to 1.
        return new CacheEntry<>(source, output, output != null ? output.width() * output.height() * 4 : 0);
    }

    @Override
    protected @NonNull CacheEntry<Movie> fetch(@NonNull Context context, @NonNull ContentSource<?> source) throws Exception {
        File file = source.requireFile(context);
        Movie movie = Movie.decodeFile(file.getPath());
        // Movie.decodeFile returns null for a file it can't parse. Throwing turns that into a
        // failed fetch instead of an entry with no value.
        if (movie == null) {
            throw new IOException("Invalid animation: " + source);
        }
        return createCacheEntry(source, movie);
    }

    @Override
    protected @NonNull Class<Movie> getOutputClass() {
        // Also the class DefaultContentSource is built for, through the base request's
        // createSource.
        return Movie.class;
    }

    public static class CpuBitmapRequestBuilder
            extends BaseBitmapRequest.BaseBitmapRequestBuilder<CpuBitmapRequestBuilder, Movie, CpuBitmapRequest> {
        protected CpuBitmapRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected CpuBitmapRequest createRequest(@NonNull Context context) {
            return new CpuBitmapRequest(context, this);
        }
    }
}
