/*
 * Renders one image through BitmapView, with a content request built from the image's source, size
 * and blur. onDataChanged either reconfigures the view directly or rebuilds the request.
 * onFillUsedFlags subscribes the module to content-bitmap updates, and onUpdate attaches a request
 * once its content is available. Scaling changes re-read every size and rebuild the request,
 * because the size is part of the request's key.
 */
package org.lansaza.lib.render;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.List;
import java.util.Set;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.content.request.BitmapRequest;
import org.lansaza.lib.content.request.RequestManager;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.BitmapMode;
import org.lansaza.lib.options.BitmapScaleMode;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.render.view.BitmapView;

/**
 * Shows the image "bitmap_bitmap", or the vector "bitmap_svg" in vector mode, loaded through a
 * content request at the size it is drawn ("bitmap_" settings).
 */
public class BitmapModule extends RenderModule {

    private BitmapView bitmapView;
    private BitmapRequest request;

    public BitmapModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject settings) {
        super(kContext, parent, settings);
    }

    private String getSourceKey() {
        // Vector mode reads the source from bitmap_svg; every other mode reads it from
        // bitmap_bitmap.
        return getEnum(BitmapMode.class, "bitmap_mode") == BitmapMode.VECTOR ? "bitmap_svg" : "bitmap_bitmap";
    }

    private void invalidateContentRequest() {
        // Before the view exists there is nothing to attach a request to, and onFirstUpdate calls
        // this method again.
        if (!isModuleCreated()) {
            return;
        }
        String key = getSourceKey();
        String uri = getString(key);
        float blur = getFloat("bitmap_blur");
        // The request is sized to the larger side, rounded up: a width of 120.4 and a height of 80
        // give 121.
        int size = (int) Math.ceil(Math.max(getSize("bitmap_width"), getSize("bitmap_height")));
        // An empty source clears both the stored request and the view's request, so onUpdate has
        // nothing to reattach.
        if (TextUtils.isEmpty(uri)) {
            request = null;
            bitmapView.setBitmapRequest(null);
            return;
        }
        // The key joins source, size and blur, for example "a.png/121/0.0", so a new size or blur
        // gives a different key.
        request = (BitmapRequest) RequestManager.createBitmapBuilder(String.format("%s/%s/%s", uri, size, blur))
                .setPrimarySource(uri)
                .setFallbackSource(getString(key, true))
                .setContext(getKContext())
                .setBlur(blur)
                .setTargetSize(size)
                .addParams(UpdateFlags.CONTENT_BITMAP_FLAGS)
                .build(getContext());
        // When the content is not yet available, the request is still stored, and onUpdate
        // attaches it once a CONTENT_BITMAP update reports a newer, available entry.
        if (request.isAvailable(getContext())) {
            bitmapView.setBitmapRequest(request);
        }
    }

    @Override
    protected void onCreateView() {
        bitmapView = new BitmapView(getKContext(), onRoot());
    }

    @Override
    protected View onGetView() {
        return bitmapView;
    }

    @Override
    protected boolean onDataChanged(String key) {
        if (!key.startsWith("bitmap_")) {
            return false;
        }
        switch (key) {
            case "bitmap_mode":
            case "bitmap_bitmap":
            case "bitmap_svg":
            case "bitmap_blur":
                // Source, mode and blur change both the request and the source's formula flags
                // that onFillUsedFlags collects. The flags are therefore recollected and the
                // request rebuilt, and the image then arrives through the request rather than
                // through a direct change to the view.
                markUsedFlagsAsDirty();
                invalidateContentRequest();
                return false;
            case "bitmap_scale_mode":
                bitmapView.setScaleMode(getEnum(BitmapScaleMode.class, key));
                return true;
            case "bitmap_width":
                // Width and height feed both the view and the request's target size.
                bitmapView.setBitmapWidth(getSize(key));
                invalidateContentRequest();
                return true;
            case "bitmap_height":
                bitmapView.setBitmapHeight(getSize(key));
                invalidateContentRequest();
                return true;
            case "bitmap_rmode":
                bitmapView.setRotateMode(getEnum(Rotate.class, key));
                // The rotate mode is state of the view's rotation helper, whose flags
                // onFillUsedFlags collects, so those flags are recollected.
                markUsedFlagsAsDirty();
                return true;
            case "bitmap_rotate":
                bitmapView.setRotateOffset(getFloat(key));
                return true;
            case "bitmap_rradius":
                bitmapView.setRotateRadius(getSize(key));
                return true;
            case "bitmap_alpha":
                bitmapView.setBitmapAlpha(getFloat(key));
                // The alpha, filter and dim cases break out to the final return false, unlike the
                // geometry cases above, which return true.
                break;
            case "bitmap_filter":
                bitmapView.setColorFilter(getEnum(BitmapColorFilter.class, key));
                break;
            case "bitmap_filter_amount":
                bitmapView.setColorFilterAmount(getFloat(key));
                break;
            case "bitmap_filter_color":
                bitmapView.setColorFilterColor(getColor(getString(key), Color.WHITE));
                break;
            case "bitmap_dim":
                bitmapView.setDim(getFloat(key));
                break;
        }
        return false;
    }

    @Override
    protected void onFirstUpdate() {
        super.onFirstUpdate();
        // The request is first built here, after the base class's own first update.
        invalidateContentRequest();
    }

    @Override
    protected void onFillUsedFlags(UpdateFlags usedFlags, FeatureFlags usedFeatures, Set<String> usedGlobals) {
        bitmapView.getRotationHelper().fillUsedFlags(usedFlags, usedFeatures);
        usedFlags.merge(getFormulaFlags(getSourceKey()));
        // CONTENT_BITMAP is always added, so onUpdate hears about changed bitmaps even when the
        // source has no formula.
        usedFlags.addFlags(UpdateFlags.CONTENT_BITMAP);
    }

    @Override
    protected boolean onUpdate(UpdateFlags flags) {
        // The rotation helper runs on every update, but the request is reattached only for a
        // CONTENT_BITMAP update with a newer, available entry.
        boolean redraw = bitmapView.getRotationHelper().onUpdate(flags);
        if (request != null && flags.hasFlags(UpdateFlags.CONTENT_BITMAP)
                && request.hasNewerEntry(getContext()) && request.isAvailable(getContext())) {
            bitmapView.setBitmapRequest(request);
            redraw = true;
        }
        return redraw;
    }

    @Override
    protected void onScalingChanged() {
        bitmapView.setBitmapWidth(getSize("bitmap_width"));
        bitmapView.setBitmapHeight(getSize("bitmap_height"));
        bitmapView.setRotateRadius(getSize("bitmap_rradius"));
        // Sizes depend on scaling, and the target size is part of the request key, so the request
        // is rebuilt as well.
        invalidateContentRequest();
    }

    @Override
    protected void onGetResources(@NonNull List<ModuleResource> resources, boolean includeSubPresets) {
        super.onGetResources(resources, includeSubPresets);
        String uri = getString(getSourceKey());
        // A source is listed among the module's resources only when it is a resource URI.
        if (ModuleResource.isResourceUri(uri)) {
            resources.add(new ModuleResource.Builder(uri).build());
        }
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_bitmap_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_bitmap_description);
    }

    @Override
    public String getSummary() {
        String uri = getString(getSourceKey());
        // A null source gives an empty summary; otherwise the summary is the name that
        // ModuleResource derives from the URI.
        return uri != null ? new ModuleResource.Builder(uri).build().getName() : "";
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_image;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_picture;
    }
}
