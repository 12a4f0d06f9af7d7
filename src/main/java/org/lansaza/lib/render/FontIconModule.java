/*
 * Shows one glyph from an icon font chosen in the settings, in a FontIconView created once per
 * module. Setting changes arrive in onDataChanged, which sends "icon_" keys to the view and all
 * other keys to PaintModule. Size changes also request a content redraw, and rotate mode changes
 * mark the used flags dirty so they are collected again for onUpdate's rotation helper. Scaling
 * applies the two size settings again, and the resource listing adds the font together with its
 * glyph JSON.
 */
package org.lansaza.lib.render;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.List;

import org.lansaza.lib.EditorState;
import org.lansaza.lib.KContext;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.R;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.icons.IconFont;
import org.lansaza.lib.options.Rotate;
import org.lansaza.lib.render.view.FontIconView;

/**
 * Draws the icon "icon_icon" of the icon font "icon_set" ("icon_" settings).
 */
public class FontIconModule extends PaintModule {

    /**
     * Created in onCreateView and used by every setting handler below, so those handlers rely on
     * the view already existing.
     */
    private FontIconView iconView;

    public FontIconModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject settings) {
        super(kContext, parent, settings);
    }

    @Override
    protected void onCreateView() {
        iconView = new FontIconView(getKContext(), onRoot());
    }

    @Override
    protected View onGetView() {
        return iconView;
    }

    @Nullable
    private IconFont loadIconFont() {
        String set = getString("icon_set");
        EditorState state = getKContext().getConfig();
        // Without editor state, or when "icon_set" is not a resource URI, no font can be resolved
        // and the view gets null.
        if (state == null || !ModuleResource.isResourceUri(set)) {
            return null;
        }
        return state.getIconFont(new ModuleResource.Builder(set).build());
    }

    @Override
    protected boolean onDataChanged(String key) {
        // Keys without the prefix go to PaintModule; a prefixed key that is not matched below
        // returns false instead of reaching super.
        if (!key.startsWith("icon_")) {
            return super.onDataChanged(key);
        }
        switch (key) {
            case "icon_set":
                iconView.setIconFont(loadIconFont());
                break;
            case "icon_icon":
                iconView.setIcon(getString(key));
                break;
            case "icon_size":
                // A new size also requests a content invalidation, which the offset and radius
                // cases do not do.
                iconView.setIconSize(getSize(key));
                invalidateContentRequest();
                break;
            case "icon_rotate_mode":
                iconView.setRotateMode(getEnum(Rotate.class, key));
                // The used update flags are collected again after a rotate mode change, because
                // the rotation can depend on different update flags.
                markUsedFlagsAsDirty();
                break;
            case "icon_rotate_offset":
                iconView.setRotateOffset(getFloat(key));
                break;
            case "icon_rotate_radius":
                iconView.setRotateRadius(getSize(key));
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    protected void onScalingChanged() {
        super.onScalingChanged();
        // Both sizes are scaled values, so they are read again when the scale changes; the rotate
        // offset is a plain float and is left alone.
        iconView.setIconSize(getSize("icon_size"));
        iconView.setRotateRadius(getSize("icon_rotate_radius"));
    }

    @Override
    protected boolean onUpdate(@NonNull UpdateFlags flags) {
        boolean redraw = super.onUpdate(flags);
        // The helper is called first so it always runs; if redraw were on the left of ||, a true
        // result from super would skip it.
        return iconView.getRotationHelper().onUpdate(flags) || redraw;
    }

    /**
     * The font file and the glyph names beside it
     */
    @Override
    protected void onGetResources(@NonNull List<ModuleResource> resources, boolean includeSubPresets) {
        super.onGetResources(resources, includeSubPresets);
        String set = getString("icon_set");
        // Both files are listed only for a resource URI; any other "icon_set" value adds nothing.
        if (ModuleResource.isResourceUri(set)) {
            resources.add(new ModuleResource.Builder(set).build());
            resources.add(IconFont.getJsonFile(set));
        }
    }

    @Override
    protected String getDefaultTitle() {
        return getStringResource(R.string.module_font_icon_title);
    }

    @Override
    public String getDescription() {
        return getStringResource(R.string.module_font_icon_description);
    }

    @Override
    public String getSummary() {
        // The summary is the raw glyph name as stored, with no lookup in the font.
        return getString("icon_icon");
    }

    @Override
    public IIcon getIcon() {
        return CommunityMaterial.Icon.cmd_emoticon;
    }

    @Override
    public int getIconRes() {
        return R.drawable.ic_font_icon;
    }
}
