/*
 * Builds a ready frame decoder for an animation and caches it. fetch reads the file once into a
 * buffer, parses its header, and rejects bad or frameless animations. It then gives the header,
 * the buffer and a sample size from the base class to a StandardGifDecoder. The cache entry is
 * weighted by the decoder's byte size and clears the decoder when it is recycled, so the frame
 * memory goes with the entry.
 */
package org.lansaza.lib.content.request;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.GifHeader;
import com.bumptech.glide.gifdecoder.GifHeaderParser;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPoolAdapter;
import com.bumptech.glide.load.resource.gif.GifBitmapProvider;

import org.apache.commons.io.FileUtils;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.lansaza.lib.content.cache.CacheEntry;
import org.lansaza.lib.content.source.ContentSource;

/**
 * An animation as a frame decoder, each frame a bitmap to upload as a texture, subsampled to the
 * requested width.
 */
public class GlBitmapRequest extends BaseBitmapRequest<GifDecoder, CacheEntry<GifDecoder>, GlBitmapRequest> {

    GlBitmapRequest(@NonNull Context context, GlBitmapRequestBuilder builder) {
        super(context, builder);
    }

    @Override
    protected @NonNull CacheEntry<GifDecoder> createCacheEntry(@NonNull ContentSource<?> source, @Nullable GifDecoder output) {
        // The entry's size is the decoder's byte size, or 0 for a null output, so larger
        // animations weigh more in the cache.
        return new CacheEntry<GifDecoder>(source, output, output != null ? output.getByteSize() : 0) {
            @Override
            protected boolean doRecycle() {
                GifDecoder decoder = getValue();
                if (decoder != null) {
                    decoder.clear();
                }
                return super.doRecycle();
            }
        };
    }

    @Override
    protected @NonNull CacheEntry<GifDecoder> fetch(@NonNull Context context, @NonNull ContentSource<?> source) throws Exception {
        // This one buffer serves both the header parser and the decoder, so the file is read only
        // once.
        ByteBuffer data = ByteBuffer.wrap(FileUtils.readFileToByteArray(source.requireFile(context)));
        GifHeader header = new GifHeaderParser().setData(data).parseHeader();
        // Besides a bad status, a header reporting zero frames is refused, so every cached decoder
        // has at least one frame to advance to.
        if (header.getStatus() != GifDecoder.STATUS_OK || header.getNumFrames() <= 0) {
            throw new IOException("Invalid animation: " + source);
        }
        // getSampleSize, from the base class, is given the animation's full width and height and
        // returns the factor by which the decoder shrinks each frame.
        GifDecoder decoder = new StandardGifDecoder(new GifBitmapProvider(new BitmapPoolAdapter()),
                header, data, getSampleSize(header.getWidth(), header.getHeight()));
        return createCacheEntry(source, decoder);
    }

    @Override
    protected @NonNull Class<GifDecoder> getOutputClass() {
        return GifDecoder.class;
    }

    public static class GlBitmapRequestBuilder
            extends BaseBitmapRequest.BaseBitmapRequestBuilder<GlBitmapRequestBuilder, GifDecoder, GlBitmapRequest> {
        protected GlBitmapRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected GlBitmapRequest createRequest(@NonNull Context context) {
            return new GlBitmapRequest(context, this);
        }
    }
}
