/*
 * Carries the target width, height and blur radius from a builder into a content request and turns
 * a source's content into a bitmap the request owns. loadBitmap handles three kinds of content. A
 * Bitmap is copied, and a Drawable is drawn into a new bitmap at the target size or its own. A
 * File is decoded twice: once for its bounds and once subsampled by getSampleSize. Subclasses
 * supply the output class and the fetch, and by default entries are plain CacheEntry objects with
 * a DefaultContentSource for that output class.
 */
package org.lansaza.lib.content.request;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

import org.lansaza.lib.KContext;
import org.lansaza.lib.content.cache.CacheEntry;
import org.lansaza.lib.content.source.ContentSource;
import org.lansaza.lib.content.source.DefaultContentSource;
import org.lansaza.lib.content.source.SourceOptions;

/**
 * A request for image content decoded at a target size, in pixels. A size of 0 keeps the image's
 * own size on that side.
 */
public abstract class BaseBitmapRequest<OutputType, CacheType extends CacheEntry<OutputType>,
        RequestType extends BaseBitmapRequest<OutputType, CacheType, RequestType>>
        extends ContentRequest<OutputType, CacheType, RequestType> {

    private final int width;
    private final int height;
    private final float blurRadius;

    protected BaseBitmapRequest(@NonNull Context context, BaseBitmapRequestBuilder<?, OutputType, RequestType> builder) {
        super(context, builder);
        this.width = builder.width;
        this.height = builder.height;
        this.blurRadius = builder.blurRadius;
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

    /**
     * No builder sets a color filter mode yet, so it is always 0, none.
     */
    public int getFilterMode() {
        return 0;
    }

    /**
     * No builder sets a saturation yet, so it is always 0, unchanged.
     */
    public float getSaturation() {
        return 0;
    }

    /**
     * Plain entries; a request with its own entry class overrides this.
     */
    @SuppressWarnings("unchecked")
    @Override
    protected @NonNull Class<CacheType> getCacheClass() {
        // A class object can't carry type arguments, so the raw class is cast through a wildcard.
        return (Class<CacheType>) (Class<?>) CacheEntry.class;
    }

    @Override
    protected @NonNull DefaultContentSource<?> createSource(@Nullable KContext ktx) {
        return new DefaultContentSource<>(getOutputClass());
    }

    /**
     * A bitmap of its own, which the cache entry may recycle: a pushed bitmap or drawable is
     * copied, and a file is decoded with the largest power of two subsampling that keeps it at
     * least the target size.
     */
    protected @NonNull Bitmap loadBitmap(@NonNull Context context, @NonNull ContentSource<?> source) throws IOException {
        // Default options, so the source returns its content unchanged.
        Object content = source.loadContent(context, new SourceOptions.Builder().build());
        Bitmap bitmap = null;
        if (content instanceof Bitmap) {
            // Always ARGB_8888 and immutable, whatever the source's format. A failed copy returns
            // null and ends in the IOException below.
            bitmap = ((Bitmap) content).copy(Bitmap.Config.ARGB_8888, false);
        } else if (content instanceof Drawable) {
            Drawable drawable = (Drawable) content;
            // Drawables without an intrinsic size report -1, which is raised to 1, so a color
            // drawable with no target becomes a 1x1 bitmap.
            int w = width > 0 ? width : Math.max(1, drawable.getIntrinsicWidth());
            int h = height > 0 ? height : Math.max(1, drawable.getIntrinsicHeight());
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Bounds must be set before draw, or the drawable paints into its old bounds.
            drawable.setBounds(0, 0, w, h);
            drawable.draw(new Canvas(bitmap));
        } else if (content instanceof File) {
            String path = ((File) content).getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the dimensions into outWidth and outHeight, without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            options.inSampleSize = getSampleSize(options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            // decodeFile returns null for an unreadable or undecodable file, which becomes the
            // IOException below.
            bitmap = BitmapFactory.decodeFile(path, options);
        }
        if (bitmap == null) {
            throw new IOException("Unable to load bitmap from " + source);
        }
        return bitmap;
    }

    /**
     * For a 1000x800 image and a target width of 200, this is 4 (250x200).
     */
    protected final int getSampleSize(int sourceWidth, int sourceHeight) {
        int sampleSize = 1;
        // With both targets at 0 the loop never runs and the size stays 1. A 0 side never limits,
        // since any quotient is at least 0. For a 300x300 image with a target size of 100: 150 >=
        // 100 doubles to 2, then 75 < 100 stops, giving 2 (150x150).
        while ((width > 0 || height > 0)
                && sourceWidth / (sampleSize * 2) >= width
                && sourceHeight / (sampleSize * 2) >= height) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public abstract static class BaseBitmapRequestBuilder<B extends BaseBitmapRequestBuilder<B, OutputType, RequestType>,
            OutputType, RequestType extends BaseBitmapRequest<OutputType, ?, RequestType>>
            extends RequestBuilder<B, OutputType, RequestType> {

        /**
         * Zero means no target on that side. Height is set only through setTargetSize.
         */
        private int width = 0;
        private int height = 0;
        private float blurRadius = 0;

        protected BaseBitmapRequestBuilder(@NonNull RequestManager manager, @NonNull String key) {
            super(manager, key);
        }

        public B setWidth(int width) {
            this.width = width;
            // self() returns the concrete builder type, so chained calls keep the subclass's
            // setters.
            return self();
        }

        /**
         * Both sides, for content drawn in a square of this size.
         */
        public B setTargetSize(int size) {
            // This overwrites any width set earlier, so call setWidth afterwards to change one
            // side.
            this.width = size;
            this.height = size;
            return self();
        }

        public B setBlur(float blurRadius) {
            this.blurRadius = blurRadius;
            return self();
        }
    }
}
