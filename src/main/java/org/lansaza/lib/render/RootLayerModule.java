/*
 * Heads the module tree: it owns the TouchParentView, lays it out at the render size before any
 * draw or bitmap, and feeds the background settings to that view. Changes to "background_" keys
 * arrive in onDataChanged; colour, scroll and filter go straight to the view, while type, image
 * and blur rebuild a BitmapRequest. The request is first built in onFirstUpdate, and onUpdate
 * swaps in a newer image once it has loaded. onFillUsedFlags asks for content bitmap updates, and
 * for offset updates when the image scrolls, so that onUpdate is called for them; every change
 * that alters those needs marks the used flags dirty.
 */
package org.lansaza.lib.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.Set;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.content.request.BitmapRequest;
import org.lansaza.lib.content.request.RequestManager;
import org.lansaza.lib.options.BackgroundScroll;
import org.lansaza.lib.options.BackgroundType;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.render.view.TouchParentView;
import org.lansaza.lib.utils.UnitHelper;

/**
 * The head of a preset's module tree. Its view is laid out at the size of the render state and
 * draws the preset background ("background_" settings); its style ("internal_style") tells the
 * modules what kind of preset they are in.
 */
public class RootLayerModule extends FlowsLayerModule {

    /**
     * Created in onCreateView and returned by all three view getters.
     */
    private TouchParentView rootView;
    /**
     * May be null; only isEncrypted reads it.
     */
    private PresetInfo presetInfo;
    /**
     * Null unless the background type is IMAGE; onUpdate checks it before touching the image or
     * the offset.
     */
    private BitmapRequest backgroundRequest;

    public RootLayerModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject config,
                           @Nullable PresetInfo info) {
        super(kContext, parent, config);
        presetInfo = info;
    }

    @Override
    protected void onCreateView() {
        rootView = new TouchParentView(this);
    }

    @Override
    protected View onGetView() {
        return rootView;
    }

    public View getLayerView() {
        return rootView;
    }

    public TouchParentView getRootLayerView() {
        return rootView;
    }

    @Override
    public PresetStyle getPresetStyle() {
        return getEnum(PresetStyle.class, "internal_style");
    }

    public void setPresetStyle(PresetStyle style) {
        setValue("internal_style", style);
    }

    /**
     * A locked preset is written encrypted again when it is saved
     */
    public boolean isEncrypted() {
        // Without preset info the preset counts as not locked.
        return presetInfo != null && presetInfo.isLocked();
    }

    /**
     * Always the same answer as isEncrypted: a locked preset is also compressed, an unlocked one
     * is neither.
     */
    public boolean isCompressed() {
        return isEncrypted();
    }

    public int getRootCount() {
        return getModuleCount();
    }

    /**
     * Measures and lays the tree out at the size of the render state (the display size when it
     * has none)
     */
    public void invalidateSize() {
        RenderState state = getRenderState();
        int width = state.getWidthValue();
        int height = state.getHeightValue();
        // A zero or negative side, e.g. a state of 0 by 0, falls back to the whole display, say
        // 1080 by 2340 pixels.
        if (width <= 0 || height <= 0) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        // EXACTLY specs force the root to this size whatever its children ask for; layout follows
        // measure so the children have their measured sizes.
        rootView.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        rootView.layout(0, 0, width, height);
    }

    /**
     * Starts the tree again at the current render size
     */
    public void reset() {
        // Flags are marked dirty first so they are gathered again for the tree laid out next.
        markUsedFlagsAsDirty();
        invalidateSize();
    }

    private void layoutIfNeeded() {
        // A width of 0 means no layout has happened yet, and a pending layout request means the
        // size is stale; either way the tree is laid out again, otherwise nothing is done.
        if (rootView.getWidth() == 0 || rootView.isLayoutRequested()) {
            invalidateSize();
        }
    }

    @Override
    public Bitmap createBitmap(float maxWidth, float maxHeight) {
        layoutIfNeeded();
        return super.createBitmap(maxWidth, maxHeight);
    }

    /**
     * Draws the preset, laid out at the render size, on the canvas
     */
    public void draw(Canvas canvas) {
        // Goes through drawOnBitmap so the layout check runs here too.
        drawOnBitmap(canvas);
    }

    @Override
    protected void drawOnBitmap(Canvas canvas) {
        layoutIfNeeded();
        super.drawOnBitmap(canvas);
    }

    /**
     * Builds the request of the background image again, masks of modules show it too
     */
    public void invalidateContentRequest() {
        // Before the module is created there is nothing to update; onFirstUpdate calls this again.
        if (!isModuleCreated()) {
            return;
        }
        if (getEnum(BackgroundType.class, "background_type") == BackgroundType.IMAGE) {
            String uri = getString("background_bitmap");
            RenderState state = getRenderState();
            // The target is the longer side, e.g. 1080 by 2340 gives 2340.
            int size = Math.max(state.getWidthValue(), state.getHeightValue());
            // The key joins the module id with the setting name, so each root has its own entry.
            backgroundRequest = RequestManager.createBitmapBuilder(getId() + "/background_bitmap")
                    .setPrimarySource(uri)
                    .setFallbackSource(getString("background_bitmap", true))
                    .setContext(getKContext())
                    .setTargetSize(size)
                    .setBlur(getFloat("background_blur"))
                    .addParams(UpdateFlags.CONTENT_BITMAP_FLAGS)
                    .build(getContext());
        } else {
            // Any other type clears the request, and the null handed to the view below drops the
            // old image.
            backgroundRequest = null;
        }
        rootView.setBackgroundRequest(backgroundRequest);
    }

    private void invalidateBackgroundFilter() {
        // All four filter values are applied together, whichever of them changed; white is the
        // colour given to getColor for an unreadable filter colour.
        rootView.setBackgroundFilter(getEnum(BitmapColorFilter.class, "background_filter"),
                getFloat("background_filter_amount"),
                getColor(getString("background_filter_color"), Color.WHITE),
                getFloat("background_dim"));
    }

    @Override
    protected boolean onDataChanged(String key) {
        // Keys outside the background go to the layer handling.
        if (!key.startsWith("background_")) {
            return super.onDataChanged(key);
        }
        switch (key) {
            case "background_color":
                // Without a usable colour the preset style's default background colour is used,
                // and black when that default cannot be parsed.
                rootView.setBackgroundColor(getColor(getString(key),
                        UnitHelper.parseColor(getPresetStyle().getDefaultBgColor(), Color.BLACK)));
                break;
            case "background_type":
            case "background_bitmap":
            case "background_blur":
                // The used flags depend on the type, so they are marked dirty as well as the
                // request being rebuilt.
                invalidateContentRequest();
                markUsedFlagsAsDirty();
                break;
            case "background_scroll":
                rootView.setBackgroundScroll(getEnum(BackgroundScroll.class, key));
                // Whether the offset flag is used depends on the scroll, hence the dirty mark.
                markUsedFlagsAsDirty();
                break;
            default:
                // Every other background key (filter, amount, filter colour, dim) reapplies the
                // whole filter.
                invalidateBackgroundFilter();
        }
        // Background keys always end here with false, whichever case ran.
        return false;
    }

    @Override
    protected void onFirstUpdate() {
        super.onFirstUpdate();
        // The background request is first built here, after the parent's own first update.
        invalidateContentRequest();
    }

    @Override
    protected void onFillUsedFlags(UpdateFlags usedFlags, FeatureFlags usedFeatures, Set<String> usedGlobals) {
        super.onFillUsedFlags(usedFlags, usedFeatures, usedGlobals);
        // Example: type IMAGE with scroll NONE adds only CONTENT_BITMAP; any other scroll also
        // adds OFFSET; other types add neither.
        if (getEnum(BackgroundType.class, "background_type") == BackgroundType.IMAGE) {
            usedFlags.addFlags(UpdateFlags.CONTENT_BITMAP);
            if (getEnum(BackgroundScroll.class, "background_scroll") != BackgroundScroll.NONE) {
                usedFlags.addFlags(UpdateFlags.OFFSET);
            }
        }
    }

    @Override
    protected boolean onUpdate(UpdateFlags updateFlags) {
        boolean redraw = super.onUpdate(updateFlags);
        // The new image is handed over only once a newer entry exists and is available, so the old
        // one stays shown while it loads.
        if (backgroundRequest != null && updateFlags.hasFlags(UpdateFlags.CONTENT_BITMAP)
                && backgroundRequest.hasNewerEntry(getContext()) && backgroundRequest.isAvailable(getContext())) {
            rootView.setBackgroundRequest(backgroundRequest);
            redraw = true;
        }
        // An offset change only needs a redraw of the scrolled background, and only an image
        // background has a request.
        if (backgroundRequest != null && updateFlags.hasFlags(UpdateFlags.OFFSET)) {
            rootView.invalidate();
            redraw = true;
        }
        return redraw;
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_root_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_root_description);
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_layers;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_root_layer;
    }
}
