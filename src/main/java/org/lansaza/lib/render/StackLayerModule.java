/*
 * A layer backed by a StackLayerView. onDataChanged handles only "config_stacking" and
 * "config_margin" and returns true once the view is set; every other key passes to LayerModule.
 */
package org.lansaza.lib.render;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import org.lansaza.lib.KContext;
import org.lansaza.lib.R;
import org.lansaza.lib.options.LayerStacking;
import org.lansaza.lib.render.view.StackLayerView;

/**
 * A layer that stacks its children in a column or a row ("config_stacking"), "config_margin"
 * apart; its children have no anchor and no offset.
 */
public class StackLayerModule extends LayerModule {

    private StackLayerView stackView;

    public StackLayerModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject settings) {
        super(kContext, parent, settings);
    }

    @Override
    protected void onCreateView() {
        stackView = new StackLayerView(this);
    }

    @Override
    protected View onGetView() {
        return stackView;
    }

    /**
     * Offset is off for every stack layer, whatever its settings.
     */
    @Override
    public boolean isOffsetEnabled() {
        return false;
    }

    @Override
    protected boolean onDataChanged(String key) {
        if (key.equals("config_stacking")) {
            stackView.setStacking(getEnum(LayerStacking.class, key));
            return true;
        } else if (key.equals("config_margin")) {
            // The margin is read with getSize, like the other size settings, not as a plain
            // number.
            stackView.setMargin(getSize(key));
            return true;
        }
        return super.onDataChanged(key);
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_stack_layer_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_stack_layer_description);
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_view_sequential;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_stack_layer;
    }
}
