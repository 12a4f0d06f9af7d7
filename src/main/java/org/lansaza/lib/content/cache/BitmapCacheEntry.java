/*
 * Stores a bitmap together with the width, height, blur radius, filter mode and saturation it was
 * made with. It is built through a Builder whose settings default to zero. The entry's size is the
 * bitmap's allocation byte count. Recycling recycles the bitmap itself before the base class drops
 * the reference, so the entry owns the bitmap, and nothing may draw it after the entry is
 * recycled.
 */
package org.lansaza.lib.content.cache;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import org.lansaza.lib.content.source.ContentSource;

/**
 * A bitmap entry that records the size and filters it was requested with, so a request with other
 * settings can tell it apart.
 */
public class BitmapCacheEntry extends CacheEntry<Bitmap> {

    private final int width;
    private final int height;
    private final float blurRadius;
    private final int filterMode;
    private final float saturation;

    private BitmapCacheEntry(Builder builder) {
        // A 100x50 ARGB_8888 bitmap counts 100*50*4 = 20000 bytes. A reused, larger buffer counts
        // its whole allocation.
        super(builder.source, builder.bitmap, builder.bitmap.getAllocationByteCount());
        this.width = builder.width;
        this.height = builder.height;
        this.blurRadius = builder.blurRadius;
        this.filterMode = builder.filterMode;
        this.saturation = builder.saturation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public float getBlurRadius() {
        return blurRadius;
    }

    public int getFilterMode() {
        return filterMode;
    }

    public float getSaturation() {
        return saturation;
    }

    @Override
    protected boolean doRecycle() {
        Bitmap bitmap = getValue();
        // The isRecycled check lets this run again without recycling the bitmap twice.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        return super.doRecycle();
    }

    public static class Builder {
        private final ContentSource<?> source;
        private final Bitmap bitmap;
        /**
         * Settings that are never set stay 0, which matches the zeros BaseBitmapRequest reports
         * for filter mode and saturation.
         */
        private int width;
        private int height;
        private float blurRadius;
        private int filterMode;
        private float saturation;

        public Builder(@NonNull ContentSource<?> source, @NonNull Bitmap bitmap) {
            this.source = source;
            this.bitmap = bitmap;
        }

        public Builder setWidth(int width) {
            this.width = width;
            return this;
        }

        public Builder setHeight(int height) {
            this.height = height;
            return this;
        }

        public Builder setBlurRadius(float blurRadius) {
            this.blurRadius = blurRadius;
            return this;
        }

        public Builder setFilterMode(int filterMode) {
            this.filterMode = filterMode;
            return this;
        }

        public Builder setSaturation(float saturation) {
            this.saturation = saturation;
            return this;
        }

        public BitmapCacheEntry build() {
            return new BitmapCacheEntry(this);
        }
    }
}
