/*
 * Loads a bitmap for a request, optionally blurs and filters it, and wraps it in a cache entry
 * that records the width, height, blur radius, filter mode and saturation it was made for. The
 * base request calls fetch to build a fresh entry and isCacheOutdated to decide whether a cached
 * one still fits. The recorded settings are what let that check reject entries made for a
 * different size or different effects.
 */
package org.lansaza.lib.content.request;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.filter.BitmapFilter;
import org.lansaza.lib.content.cache.BitmapCacheEntry;
import org.lansaza.lib.content.source.ContentSource;
import org.lansaza.lib.utils.BitmapBlurUtils;

import imagefilters.FilterFactory;

public class BitmapRequest extends BaseBitmapRequest<Bitmap, BitmapCacheEntry, BitmapRequest> {

    BitmapRequest(@NonNull Context context, BitmapRequestBuilder builder) {
        super(context, builder);
    }

    /**
     * A 10x10 blank bitmap stands in for missing output, so a cache entry always holds a value,
     * including the entries that the base request stores only to carry an error.
     */
    private Bitmap createPlaceholder() {
        return Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
    }

    @Override
    protected @NonNull BitmapCacheEntry createCacheEntry(@NonNull ContentSource<?> source, @Nullable Bitmap output) {
        if (output == null) {
            output = createPlaceholder();
        }
        return new BitmapCacheEntry.Builder(source, output)
                .setHeight(getHeight())
                .setWidth(getWidth())
                .setBlurRadius(getBlurRadius())
                .setFilterMode(getFilterMode())
                .setSaturation(getSaturation())
                .build();
    }

    /**
     * Each step is skipped once the bitmap is recycled. Blur runs only for a positive radius, then
     * the filter step only for a positive saturation, and the last bitmap produced is returned.
     */
    protected Bitmap applyFilters(@NonNull Context context, @NonNull Bitmap bitmap) {
        if (!bitmap.isRecycled() && getBlurRadius() > 0) {
            bitmap = BitmapBlurUtils.blurBitmap(context, bitmap, getBlurRadius());
        }
        if (!bitmap.isRecycled() && getSaturation() > 0) {
            bitmap = FilterFactory.create(BitmapFilter.Type.DEFAULT).apply(bitmap);
        }
        return bitmap;
    }

    @Override
    protected boolean isCacheOutdated(@NonNull Context context, @Nullable BitmapCacheEntry entry) {
        if (entry == null) {
            return true;
        }

        if (super.isCacheOutdated(context, entry)) {
            return true;
        }

        // A cached entry is kept only while each cached/requested dimension ratio lies strictly
        // between 0.75 and 1.5. For a requested width of 200, a cached 300 gives 1.5 and a cached
        // 150 gives 0.75, so both are outdated, while 250 gives 1.25 and is kept.
        if (entry.getWidth() / ((float) getWidth()) >= 1.5f) {
            return true;
        }

        if (entry.getHeight() / ((float) getHeight()) >= 1.5f) {
            return true;
        }

        if (entry.getWidth() / ((float) getWidth()) <= 0.75f) {
            return true;
        }

        if (entry.getHeight() / ((float) getHeight()) <= 0.75f) {
            return true;
        }

        // A different filter mode, saturation or blur radius also invalidates the entry, because
        // the stored bitmap already has the old effects applied.
        if (entry.getFilterMode() != getFilterMode()) {
            return true;
        }

        if (entry.getSaturation() != getSaturation()) {
            return true;
        }

        if (entry.getBlurRadius() != getBlurRadius()) {
            return true;
        }

        return false;
    }

    @Override
    protected @NonNull BitmapCacheEntry fetch(@NonNull Context context, @NonNull ContentSource<?> source) throws Exception {
        // Filters run before wrapping, so the stored bitmap is the processed one and matches the
        // settings recorded by createCacheEntry.
        Bitmap bitmap = loadBitmap(context, source);
        bitmap = applyFilters(context, bitmap);
        return createCacheEntry(source, bitmap);
    }

    @Override
    protected @NonNull Class<BitmapCacheEntry> getCacheClass() {
        return BitmapCacheEntry.class;
    }

    @Override
    protected @NonNull Class<Bitmap> getOutputClass() {
        return Bitmap.class;
    }

    public static class BitmapRequestBuilder
            extends BaseBitmapRequest.BaseBitmapRequestBuilder<BitmapRequestBuilder, Bitmap, BitmapRequest> {
        protected BitmapRequestBuilder(@NonNull RequestManager pool, @NonNull String key) {
            super(pool, key);
        }

        @Override
        protected BitmapRequest createRequest(@NonNull Context context) {
            return new BitmapRequest(context, this);
        }
    }
}
