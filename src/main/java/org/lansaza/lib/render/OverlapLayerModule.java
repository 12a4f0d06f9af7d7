package org.lansaza.lib.render;

import android.graphics.Color;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import res.R;

import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.KContext;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.LayerTileMode;
import org.lansaza.lib.render.view.OverlapLayerView;

/**
 * Layer backed by an OverlapLayerView, which receives tiling, opacity and color filter settings
 * from the "config_" keys.
 */
public class OverlapLayerModule extends LayerModule {
    private OverlapLayerView overlapView;

    public OverlapLayerModule(@NonNull KContext kContext, @Nullable RenderModule parent, @NonNull JsonObject store) {
        super(kContext, parent, store);
    }
    @Override
    public boolean isMergeable() {
        // This layer always reports itself as not mergeable.
        return false;
    }


    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_overlap_layer_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_overlap_layer_description);
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_inbox;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_folder;
    }

    @Override
    protected void onCreateView() {
        super.onCreateView();
        // The overlap view is built after the base layer's own view setup has run.
        overlapView = new OverlapLayerView(this, onRoot());
    }

    @Override
    protected boolean onDataChanged(String key) {
        if (key.equals("config_tiling")) {
            overlapView.setTileMode(getEnum(LayerTileMode.class, key));
            return true;
        } else if (key.equals("config_alpha")) {
            overlapView.setFilterOpacity(getFloat("config_alpha"));
        } else if (key.equals("config_filter")) {
            overlapView.setColorFilter(getEnum(BitmapColorFilter.class, key));
        } else if (key.equals("config_filter_amount")) {
            overlapView.setColorFilterAmount(getFloat(key));
        } else if (key.equals("config_filter_color")) {
            overlapView.setColorFilterColor(getColor(getString(key), Color.WHITE));
        }

        // Every key except "config_tiling" also reaches the base layer handler, and its result is
        // returned.
        return super.onDataChanged(key);
    }

    @Override
    protected View onGetView() {
        return overlapView;
    }

    @Override
    public void requestFeature(int feature, boolean enable) {
        super.requestFeature(feature, enable);
        // For feature 2, the view gets its own drawing canvas only when the environment has no
        // unique bitmap, the context is ready, and this module is the root. The enable argument is
        // not checked here.
        if (feature == 2) {
            if (!KAppUtils.getEnvType().hasUniqueBitmap() && getKContext().isReady() && onRoot()) {
                overlapView.setOwnDrawingCanvas(true);
            }
        }
    }

}
