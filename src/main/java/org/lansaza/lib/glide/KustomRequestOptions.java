/*
 * Subclasses Glide's RequestOptions so that every chained setter returns KustomRequestOptions
 * instead of the base type, letting calls be chained without casts. Each override calls the
 * superclass method and casts its result; the casts rely on the superclass returning this object
 * or a clone of it. Static factories start a fresh options object and apply one setting. Six of
 * them instead build an options object once, lock it with autoClone and keep it in a static field,
 * so later callers share that instance. Chaining further settings onto a shared instance yields a
 * modified clone and leaves the cached one as it was.
 */
package org.lansaza.lib.glide;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class KustomRequestOptions extends RequestOptions implements Cloneable {

    private static KustomRequestOptions sharedOptionsI;
    private static KustomRequestOptions sharedOptionsII;
    private static KustomRequestOptions sharedOptionsIII;
    private static KustomRequestOptions sharedOptionsIV;
    private static KustomRequestOptions sharedOptionsV;
    private static KustomRequestOptions sharedOptionsVI;

    @CheckResult
    @NonNull
    public static KustomRequestOptions darkWidget() {
        // The first call builds circle-crop options and locks them with autoClone. Later calls
        // return that same instance, and a caller who chains more settings onto it gets a modified
        // clone instead.
        if (sharedOptionsV == null) {
            sharedOptionsV =  new KustomRequestOptions().circleCrop().autoClone();
        }
        return sharedOptionsV;
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions darkColor() {
        // Cached the same way as darkWidget, but with dontTransform, which removes any
        // transformation so the image is not cropped or fitted.
        if (sharedOptionsIV == null) {
            sharedOptionsIV =  new KustomRequestOptions().dontTransform().autoClone();
        }
        return sharedOptionsIV;
    }

    @CheckResult
    @NonNull
    public static <T> KustomRequestOptions withOption(@NonNull Option<T> key, @NonNull T value) {
        // Not cached: each call returns a new options object holding only this one option value,
        // so options with different values never share state.
        return (new KustomRequestOptions()).set(key, value);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions bitmapTransform(@NonNull Transformation<Bitmap> transformation) {
        // Applies a Bitmap transformation on a fresh object each call, unlike the cached
        // centerCropTransform.
        return (new KustomRequestOptions()).transform(transformation);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions placeholderOf(int placeholder) {
        // This overload takes a resource id. The Drawable overload further down takes an already
        // loaded drawable and accepts null.
        return (new KustomRequestOptions()).placeholder(placeholder);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions whiteColor() {
        if (sharedOptionsII == null) {
            // Cached centerInside options, stored in sharedOptionsII and shared after the first
            // call.
            sharedOptionsII =  new KustomRequestOptions().centerInside().autoClone();
        }
        return sharedOptionsII;
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions overrideSize(int width, int height) {
        // Sets the pixel size the load decodes to, in place of the size of the target it goes
        // into.
        return (new KustomRequestOptions()).override(width, height);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions centerCropTransform() {
        // Shared centerCrop options; the first call stores them in sharedOptionsI.
        if (sharedOptionsI == null) {
            sharedOptionsI = new KustomRequestOptions().centerCrop().autoClone();
        }
        return sharedOptionsI;
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions fitCenterTransform() {
        // Shared fitCenter options, built once and stored in sharedOptionsIII.
        if (sharedOptionsIII == null) {
            sharedOptionsIII =  new KustomRequestOptions().fitCenter().autoClone();
        }
        return sharedOptionsIII;
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions errorOf(@DrawableRes int errorDrawable) {
        // Sets the image shown when a load fails. errorIdOf below does the same with the same int
        // argument.
        return (new KustomRequestOptions()).error(errorDrawable);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions placeholderOf(@Nullable Drawable placeholder) {
        return (new KustomRequestOptions()).placeholder(placeholder);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions decodeTypeOf(@NonNull Class<?> resourceClass) {
        // Sets the resource class the load produces, for example Bitmap.class.
        return (new KustomRequestOptions()).decode(resourceClass);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions priorityOf(@NonNull Priority priority) {
        return (new KustomRequestOptions()).priority(priority);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions diskCacheStrategyOf(@NonNull DiskCacheStrategy diskCacheStrategy) {
        return (new KustomRequestOptions()).diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions signatureOf(@NonNull Key signature) {
        return (new KustomRequestOptions()).signature(signature);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions sizeMultiplierOf(@FloatRange(from = 0.0D,to = 1.0D) float sizeMultiplier) {
        // The annotation only documents the 0 to 1 range; the value goes straight to the
        // superclass. For example, 0.5 loads at half the target width and height.
        return (new KustomRequestOptions()).sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions downsampleOf(@NonNull DownsampleStrategy strategy) {
        return (new KustomRequestOptions()).downsample(strategy);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions skipMemoryCacheOf(boolean skipMemoryCache) {
        // Passing true keeps this load's result out of Glide's memory cache.
        return (new KustomRequestOptions()).skipMemoryCache(skipMemoryCache);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions encodeFormatOf(@NonNull Bitmap.CompressFormat format) {
        return (new KustomRequestOptions()).encodeFormat(format);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions encodeQualityOf(@IntRange(from = 0L,to = 100L) int quality) {
        // Quality from 0 to 100, used when a Bitmap is written to the disk cache in the format set
        // by encodeFormat.
        return (new KustomRequestOptions()).encodeQuality(quality);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions timeoutOf(@IntRange(from = 0L) int timeout) {
        // Read and write timeout in milliseconds for HTTP loads.
        return (new KustomRequestOptions()).timeout(timeout);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions errorIdOf(@DrawableRes int actualId) {
        return (new KustomRequestOptions()).error(actualId);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions errorDrawableOf(@Nullable Drawable actualDrawable) {
        // Drawable counterpart of errorIdOf; the annotation allows a null drawable.
        return (new KustomRequestOptions()).error(actualDrawable);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions darkOptions() {
        if (sharedOptionsVI == null) {
            // Shared options that turn off transition animations, cached in sharedOptionsVI.
            sharedOptionsVI =  new KustomRequestOptions().dontAnimate().autoClone();
        }
        return sharedOptionsVI;
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions formatOf(@NonNull DecodeFormat format) {
        // Sets the Bitmap pixel format to decode with, such as PREFER_RGB_565 or PREFER_ARGB_8888.
        return (new KustomRequestOptions()).format(format);
    }

    @CheckResult
    @NonNull
    public static KustomRequestOptions frameOf(@IntRange(from = 0L) long frameTimeMicros) {
        // Frame time in microseconds to take from a video source. For example, 1000000 picks the
        // frame at one second.
        return (new KustomRequestOptions()).frame(frameTimeMicros);
    }

    @Override
    @NonNull
    public KustomRequestOptions lock() {
        // Marks this object as locked and returns it; setters called on a locked object throw
        // instead of changing it.
        return (KustomRequestOptions)super.lock();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions onlyRetrieveFromCache(boolean sealed) {
        // When true, a result that is not in a cache makes the load fail instead of fetching it
        // from the source.
        return (KustomRequestOptions)super.onlyRetrieveFromCache(sealed);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions optionalCenterCrop() {
        // The optional variants apply the transformation only to resource types that have one
        // registered and skip the others instead of failing.
        return (KustomRequestOptions)super.optionalCenterCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions optionalCenterInside() {
        return (KustomRequestOptions)super.optionalCenterInside();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions optionalCircleCrop() {
        return (KustomRequestOptions)super.optionalCircleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions optionalFitCenter() {
        return (KustomRequestOptions)super.optionalFitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
        return (KustomRequestOptions)super.optionalTransform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions apply(@NonNull BaseRequestOptions<?> options) {
        // Merges another options object into this one; settings present in the argument replace
        // the ones already here.
        return (KustomRequestOptions)super.apply(options);
    }

    @Override
    @NonNull
    public KustomRequestOptions autoClone() {
        // After this, each setter returns a changed clone and leaves this object as it is. The six
        // cached factories depend on this behaviour.
        return (KustomRequestOptions)super.autoClone();
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> KustomRequestOptions optionalTransform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        return (KustomRequestOptions)super.optionalTransform(resourceClass, transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions placeholder(int resourceId) {
        return (KustomRequestOptions)super.placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions centerInside() {
        return (KustomRequestOptions)super.centerInside();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions override(int width, int height) {
        // Both values are in pixels; Target.SIZE_ORIGINAL keeps the source size.
        return (KustomRequestOptions)super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions centerCrop() {
        return (KustomRequestOptions)super.centerCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions error(@DrawableRes int drawableRes) {
        return (KustomRequestOptions)super.error(drawableRes);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions fitCenter() {
        return (KustomRequestOptions)super.fitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions placeholder(@Nullable Drawable drawable) {
        return (KustomRequestOptions)super.placeholder(drawable);
    }

    @Override
    @CheckResult
    public KustomRequestOptions clone() {
        // The cast holds because Object.clone keeps the runtime class, so the copy is also a
        // KustomRequestOptions.
        return (KustomRequestOptions)super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions decode(@NonNull Class<?> clazz) {
        return (KustomRequestOptions)super.decode(clazz);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions priority(@NonNull Priority priority) {
        return (KustomRequestOptions)super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions disallowHardwareConfig() {
        // Keeps decoded Bitmaps out of hardware memory, so their pixels can be read or drawn on a
        // software canvas.
        return (KustomRequestOptions)super.disallowHardwareConfig();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (KustomRequestOptions)super.diskCacheStrategy(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> KustomRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        // The typed setter behind withOption; the value's type must match the option's type
        // parameter.
        return (KustomRequestOptions)super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions signature(@NonNull Key key) {
        // The signature is mixed into the cache key, so a different signature makes Glide load
        // again instead of reusing a cached result.
        return (KustomRequestOptions)super.signature(key);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions circleCrop() {
        // Crops to a circle centred on the image; this is the transformation darkWidget caches.
        return (KustomRequestOptions)super.circleCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions dontTransform() {
        return (KustomRequestOptions)super.dontTransform();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions sizeMultiplier(@FloatRange(from = 0.0D,to = 1.0D) float sizeMultiplier) {
        return (KustomRequestOptions)super.sizeMultiplier(sizeMultiplier);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions downsample(@NonNull DownsampleStrategy downsampleStrategy) {
        return (KustomRequestOptions)super.downsample(downsampleStrategy);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions skipMemoryCache(boolean skip) {
        return (KustomRequestOptions)super.skipMemoryCache(skip);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
        return (KustomRequestOptions)super.encodeFormat(format);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions theme(@Nullable Resources.Theme theme) {
        // Theme used when resolving resource drawables such as placeholder and error ids.
        return (KustomRequestOptions)super.theme(theme);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions encodeQuality(@IntRange(from = 0L,to = 100L) int quality) {
        return (KustomRequestOptions)super.encodeQuality(quality);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions timeout(@IntRange(from = 0L) int timeout) {
        return (KustomRequestOptions)super.timeout(timeout);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions override(@DrawableRes int resourceId) {
        // Single-size form that uses the same value for width and height, so 100 gives 100 by 100
        // pixels.
        return (KustomRequestOptions)super.override(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (KustomRequestOptions)super.transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions error(@Nullable Drawable drawable) {
        return (KustomRequestOptions)super.error(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> KustomRequestOptions transform(@NonNull Class<Y> resourceClass, @NonNull Transformation<Y> transformation) {
        return (KustomRequestOptions)super.transform(resourceClass, transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions fallback(@DrawableRes int resourceId) {
        // Shown when the model is null, whereas the error image is shown when a load fails.
        return (KustomRequestOptions)super.fallback(resourceId);
    }

    @Override
    @SafeVarargs
    @CheckResult
    @NonNull
    public final KustomRequestOptions transform(@NonNull Transformation<Bitmap>... transformations) {
        // The transformations are applied in order, each to the previous one's output.
        return (KustomRequestOptions)super.transform(transformations);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions fallback(@Nullable Drawable drawable) {
        return (KustomRequestOptions)super.fallback(drawable);
    }

    @Override
    @Deprecated
    @SafeVarargs
    @CheckResult
    @NonNull
    public final KustomRequestOptions transforms(@NonNull Transformation<Bitmap>... transformations) {
        // Forwards to the superclass method, which is also deprecated; the varargs transform above
        // takes the same arguments.
        return (KustomRequestOptions)super.transforms(transformations);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions dontAnimate() {
        return (KustomRequestOptions)super.dontAnimate();
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
        // When true, the load runs on an unbounded thread pool instead of the default source pool.
        return (KustomRequestOptions)super.useUnlimitedSourceGeneratorsPool(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions useAnimationPool(boolean flag) {
        // When true, the load runs on Glide's separate animation executor.
        return (KustomRequestOptions)super.useAnimationPool(flag);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions format(@NonNull DecodeFormat decodeFormat) {
        return (KustomRequestOptions)super.format(decodeFormat);
    }

    @Override
    @CheckResult
    @NonNull
    public KustomRequestOptions frame(@IntRange(from = 0L) long value) {
        return (KustomRequestOptions)super.frame(value);
    }
}
