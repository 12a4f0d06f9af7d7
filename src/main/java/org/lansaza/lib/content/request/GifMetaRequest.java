/*
 * Reads only the header of an animation file, so callers learn its width, height, frame count and
 * loop count without any frame being decoded. fetch gets the local file from the source, parses
 * the header from the file's bytes, and rejects any header whose status is not OK. The valid
 * header is wrapped through createCacheEntry. Requests are constructed only through the builder's
 * createRequest.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.IOException;

import org.lansaza.lib.content.cache.CacheEntry;
import org.lansaza.lib.content.source.ContentSource;

/**
 * The header of an animation: its size, frame count and loop count, read without decoding frames.
 */
public class GifMetaRequest extends BaseBitmapRequest<GifHeader, CacheEntry<GifHeader>, GifMetaRequest> {

    GifMetaRequest(@NonNull Context context, GifMetaRequestBuilder builder) {
        super(context, builder);
    }

    @Override
    protected @NonNull CacheEntry<GifHeader> createCacheEntry(@NonNull ContentSource<?> source, @Nullable GifHeader output) {
        // The header is charged a fixed size of 64 in its cache entry, however large the animation
        // is.
        return new CacheEntry<>(source, output, 64);
    }

    @Override
    protected @NonNull CacheEntry<GifHeader> fetch(@NonNull Context context, @NonNull ContentSource<?> source) throws Exception {
        File file = source.requireFile(context);
        // The whole file is read into memory, but only the header is parsed and no frame is
        // decoded.
        GifHeader header = new GifHeaderParser().setData(FileUtils.readFileToByteArray(file)).parseHeader();
        // Any non-OK parse status fails the request with an IOException, so fetch only ever
        // returns entries that hold a usable header.
        if (header.getStatus() != GifDecoder.STATUS_OK) {
            throw new IOException("Invalid animation: " + source);
        }
        return createCacheEntry(source, header);
    }

    @Override
    protected @NonNull Class<GifHeader> getOutputClass() {
        return GifHeader.class;
    }

    public static class GifMetaRequestBuilder
            extends BaseBitmapRequest.BaseBitmapRequestBuilder<GifMetaRequestBuilder, GifHeader, GifMetaRequest> {
        protected GifMetaRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected GifMetaRequest createRequest(@NonNull Context context) {
            return new GifMetaRequest(context, this);
        }
    }
}
