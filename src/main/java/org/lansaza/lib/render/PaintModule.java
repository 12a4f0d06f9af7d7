/*
 * Base class for modules drawn through a PaintView; it maps "paint_" and "fx_" settings onto
 * color, stroke, style, gradients, masks and shadows. When the gradient is BITMAP, it builds a
 * BitmapRequest for the gradient image, sized from the configured width or the larger object
 * dimension, and gives it to the view; other gradients clear the request. A background mask sends
 * changes to the root module's invalidateContentRequest. onFillUsedFlags subscribes to flag 2048
 * while a bitmap gradient is active, and onUpdate then pushes the request again once a newer entry
 * is available.
 */
package org.lansaza.lib.render;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.CallSuper;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import org.lansaza.lib.KContext;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.content.request.BitmapRequest;
import org.lansaza.lib.content.request.RequestManager;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.BitmapTileMode;
import org.lansaza.lib.options.Gradient;
import org.lansaza.lib.options.MaskFilter;
import org.lansaza.lib.options.PaintMode;
import org.lansaza.lib.options.PaintStyle;
import org.lansaza.lib.options.Shadow;
import org.lansaza.lib.render.view.PaintView;
import org.lansaza.lib.render.view.RenderView;

public abstract class PaintModule extends RenderModule {

    /**
     * Cleared and refilled on each onFillUsedFlags call.
     */
    private final UpdateFlags usedFlags;
    /**
     * Bitmap gradient request; after a rebuild it is null whenever the gradient is not BITMAP.
     */
    private BitmapRequest request;

    protected PaintModule(@NonNull KContext kContext, @Nullable RenderModule parent, @NonNull JsonObject store) {
        super(kContext, parent, store);
        usedFlags = new UpdateFlags();
    }

    private PaintView getPaintView() {
        // Subclasses must supply a PaintView as their view, or this cast throws
        // ClassCastException.
        return (PaintView) getView();
    }

    private void invalidateBgMask() {
        if (!isModuleCreated()) {
            return;
        }
        MaskFilter filter = getEnum(MaskFilter.class, "fx_mask");
        // Only bg-mask filters matter here, and for them the change is sent to the root module's
        // invalidateContentRequest rather than this module's.
        if (filter.isBgMask()) {
            getRoot().invalidateContentRequest();
        }
    }

    protected void invalidateContentRequest() {
        if (!isModuleCreated()) {
            return;
        }

        Gradient gradient = getEnum(Gradient.class, "fx_gradient");
        if (gradient == Gradient.BITMAP) {
            String uri = getString("fx_gradient_bitmap");
            String uriFallback = getString("fx_gradient_bitmap", true);
            BitmapTileMode mode = getEnum(BitmapTileMode.class, "fx_gradient_bitmap_mode");
            float blur = getFloat("fx_bitmap_blur");

            double width;
            // Tile modes with a width use the configured size. Others use the larger side of the
            // object, e.g. a 300x120 object gives 300.
            if (mode.hasWidth()) {
                width = getSize("fx_gradient_bitmap_width");
            } else {
                width = Math.max(getPaintView().getObjectWidth(), getPaintView().getObjectHeight());
            }

            // The key combines URI, rounded-up width and blur, e.g. "<uri>/300/2.5" for width
            // 299.2 and blur 2.5, so a change to any of these gives a different key.
            request = (BitmapRequest) RequestManager.createBitmapBuilder(String.format("%s/%s/%s", uri, (int) Math.ceil(width), blur))
                    .setPrimarySource(uri)
                    .setFallbackSource(uriFallback)
                    .setContext(getKContext())
                    .setBlur(blur)
                    .setTargetSize((int) Math.ceil(width))
                    .addParams(UpdateFlags.CONTENT_BITMAP_FLAGS)
                    .build(getContext());

            // The view only receives the request once it is available; otherwise onUpdate pushes
            // it after flag 2048 reports a newer entry.
            if (request.isAvailable(getContext())) {
                getPaintView().setContentRequest(request);
            }
        } else {
            // Non-bitmap gradients drop the request and also clear the view's content request.
            request = null;
            getPaintView().setContentRequest(null);
        }
    }

    @Override
    protected boolean onDataChanged(String key) {
        // Keys outside "paint_" and "fx_" return false without touching the view.
        if (key.startsWith("paint_")) {
            if (key.equals("paint_color")) {
                getPaintView().setColor(getColor(getString(key), Color.WHITE));
            } else if (key.equals("paint_stroke")) {
                getPaintView().setStrokeWidth(getSize(key));
                return true;
            } else if (key.equals("paint_style")) {
                getPaintView().setPaintStyle(getEnum(PaintStyle.class, key));
                return true;
            } else if (key.equals("paint_mode")) {
                PaintMode mode = getEnum(PaintMode.class, key);
                getPaintView().setPaintMode(mode);
                // Any non-NORMAL paint mode enables feature 2, and NORMAL disables it.
                requestFeature(2, mode != PaintMode.NORMAL);
                return true;
            } else {
                return false;
            }
        } else if (key.startsWith("fx_")) {
            if (key.equals("fx_gradient")) {
                getPaintView().setGradient(getEnum(Gradient.class, key));
                // onFillUsedFlags adds flag 2048 depending on the gradient, so the used flags are
                // marked dirty.
                markUsedFlagsAsDirty();
                invalidateBgMask();
            } else if (key.equals("fx_gradient_color")) {
                getPaintView().setGradientColor(getColor(getString(key), Color.GRAY));
            } else if (key.equals("fx_gradient_width")) {
                getPaintView().setGradientWidth(getFloat(key));
            } else if (key.equals("fx_gradient_offset")) {
                getPaintView().setGradientOffset(getFloat(key));
            } else if (key.equals("fx_gradient_offset_x")) {
                getPaintView().setGradientXCenter(getFloat(key));
            } else if (key.equals("fx_gradient_offset_y")) {
                getPaintView().setGradientYCenter(getFloat(key));
            } else if (key.equals("fx_gradient_bitmap")) {
                // onFillUsedFlags reads this key's formula flags, so they are marked dirty before
                // the request is rebuilt.
                markUsedFlagsAsDirty();
                invalidateContentRequest();
            } else if (key.equals("fx_gradient_bitmap_mode")) {
                getPaintView().setBitmapTileMode(getEnum(BitmapTileMode.class, key));
            } else if (key.equals("fx_gradient_bitmap_width")) {
                getPaintView().setBitmapWidth(getSize(key));
                invalidateContentRequest();
            } else if (key.equals("fx_bitmap_filter")) {
                getPaintView().setBitmapFilter(getEnum(BitmapColorFilter.class, key));
            } else if (key.equals("fx_bitmap_filter_amount")) {
                getPaintView().setBitmapFilterAmount(getFloat(key));
            } else if (key.equals("fx_bitmap_filter_color")) {
                getPaintView().setBitmapFilterColor(getColor(getString(key), Color.WHITE));
            } else if (key.equals("fx_bitmap_dim")) {
                getPaintView().setBitmapDim(getFloat(key));
            } else if (key.equals("fx_bitmap_blur")) {
                getPaintView().setBitmapBlur(getScalingSensitiveFloat(key));
                // Blur is part of the request key and the builder's blur, so the request is
                // rebuilt and any bg mask on the root is refreshed.
                invalidateContentRequest();
                invalidateBgMask();
            } else if (key.equals("fx_mask")) {
                getPaintView().setMaskFilter(getEnum(MaskFilter.class, key));
                invalidateBgMask();
            } else if (key.equals("fx_shadow")) {
                getPaintView().setShadow(getEnum(Shadow.class, key));
                return true;
            } else if (key.equals("fx_shadow_color")) {
                getPaintView().setShadowColor(getColor(getString(key), Color.BLACK));
            } else if (key.equals("fx_shadow_direction")) {
                float value = getFloat(key);
                // An unchanged direction returns false without touching the view; the distance and
                // blur branches below follow the same pattern.
                if (getPaintView().getShadowDirection() == value) {
                    return false;
                }
                getPaintView().setShadowDirection(value);
                return true;
            } else if (key.equals("fx_shadow_distance")) {
                float value = getSize(key);
                if (getPaintView().getShadowDistance() == value) {
                    return false;
                }
                getPaintView().setShadowDistance(value);
                return true;
            } else if (key.equals("fx_shadow_blur")) {
                float value = getScalingSensitiveFloat(key);
                if (getPaintView().getShadowBlur() == value) {
                    return false;
                }
                getPaintView().setShadowBlur(value);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }

    @Override
    protected void onFillUsedFlags(@NonNull UpdateFlags added, @NonNull FeatureFlags features, @NonNull Set<String> keys) {
        ((RenderView) getView()).getRotationHelper().fillUsedFlags(added, features);
        usedFlags.clear();
        usedFlags.merge(getFormulaFlags("fx_gradient_bitmap"));
        // Flag 2048 is added whenever the gradient is BITMAP, whether or not a formula is used.
        if (getEnum(Gradient.class, "fx_gradient") == Gradient.BITMAP) {
            usedFlags.addFlags(2048L);
        }
        added.merge(usedFlags);
    }

    @Override
    protected void onFirstUpdate() {
        super.onFirstUpdate();
        // Both methods return early before the module is created, so the request and the root's bg
        // mask are first built here.
        invalidateContentRequest();
        invalidateBgMask();
    }

    @Override
    protected void onGetResources(@NonNull List<ModuleResource> resources, boolean includeSubPresets) {
        super.onGetResources(resources, includeSubPresets);
        Gradient gradient = getEnum(Gradient.class, "fx_gradient");
        if (gradient == Gradient.BITMAP) {
            String bgUri = getString("fx_gradient_bitmap");
            if (ModuleResource.isResourceUri(bgUri)) {
                resources.add(new ModuleResource.Builder(bgUri).build());
            }
        }
    }

    @Override
    protected void onScalingChanged() {
        // Each size is re-read for the new scaling and pushed to the view before the request is
        // rebuilt, since the request width can also come from getSize.
        getPaintView().setStrokeWidth(getSize("paint_stroke"));
        getPaintView().setShadowDistance(getSize("fx_shadow_distance"));
        getPaintView().setBitmapWidth(getSize("fx_gradient_bitmap_width"));
        invalidateContentRequest();
        invalidateBgMask();
    }

    @CallSuper
    @Override
    protected boolean onUpdate(@NonNull UpdateFlags flags) {
        // Without flag 2048 there is nothing to refresh, so false is returned; subclasses must
        // call super.
        if (!flags.hasFlags(2048L)) {
            return false;
        }
        // The request is pushed again only when it has a newer entry that is already available.
        if (request != null && request.hasNewerEntry(getContext()) && request.isAvailable(getContext())) {
            getPaintView().setContentRequest(request);
            return true;
        }
        return false;
    }

    @Override
    public void upgrade(int currentVersion) {
        super.upgrade(currentVersion);
        // Manage shadow distance upgrade
        if (currentVersion < 4) {
            // Below version 4, a positive distance v is replaced by v * (v / getSize), e.g. v = 4
            // with getSize returning 8 stores 2. Zero or negative values are left unchanged.
            float v = getFloat("fx_shadow_distance");
            if (v > 0) {
                setValue("fx_shadow_distance", v * (1f / getSize("fx_shadow_distance") * v));
            }
        }
    }
}
