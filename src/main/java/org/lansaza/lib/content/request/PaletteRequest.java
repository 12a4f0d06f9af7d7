/*
 * Computes a color palette from an image and caches only the palette. fetch decodes the bitmap
 * through the base class's loadBitmap, generates the palette from it, and then recycles the
 * bitmap. Only the small palette stays in memory afterwards. The builder constructs the request.
 */
package org.lansaza.lib.content.request;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.palette.graphics.Palette;

import org.lansaza.lib.content.cache.CacheEntry;
import org.lansaza.lib.content.source.ContentSource;

/**
 * The color palette of an image, taken from the image decoded at the target size.
 */
public class PaletteRequest extends BaseBitmapRequest<Palette, CacheEntry<Palette>, PaletteRequest> {

    PaletteRequest(@NonNull Context context, PaletteRequestBuilder builder) {
        super(context, builder);
    }

    @Override
    protected @NonNull CacheEntry<Palette> createCacheEntry(@NonNull ContentSource<?> source, @Nullable Palette output) {
        // A palette is charged a fixed 1024 whatever the image size, because the bitmap it came
        // from is not kept.
        return new CacheEntry<>(source, output, 1024);
    }

    @Override
    protected @NonNull CacheEntry<Palette> fetch(@NonNull Context context, @NonNull ContentSource<?> source) throws Exception {
        Bitmap bitmap = loadBitmap(context, source);
        // generate() runs synchronously on the calling thread, so fetch blocks until the colors
        // are extracted.
        Palette palette = Palette.from(bitmap).generate();
        // Recycled only after generate() has returned, because Palette reads the pixels while
        // generating; the bitmap must not be touched after this.
        bitmap.recycle();
        return createCacheEntry(source, palette);
    }

    @Override
    protected @NonNull Class<Palette> getOutputClass() {
        return Palette.class;
    }

    public static class PaletteRequestBuilder
            extends BaseBitmapRequest.BaseBitmapRequestBuilder<PaletteRequestBuilder, Palette, PaletteRequest> {
        protected PaletteRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected PaletteRequest createRequest(@NonNull Context context) {
            return new PaletteRequest(context, this);
        }
    }
}
