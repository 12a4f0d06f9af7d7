/*
 * Builds the paint settings under the "paint_" prefix: a style choice, a color switch, a stroke
 * range and a paint mode choice. The stroke and mode rows carry visibility rules that read stored
 * preferences. As a result, the stroke row follows whatever value is saved under "paint_style".
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.RangeItem;
import org.lansaza.lib.editor.settings.items.SwitchPrefItem;
import org.lansaza.lib.options.PaintMode;
import org.lansaza.lib.options.PaintStyle;

public class PaintPrefFragment extends StaticRListPrefFragment {

    @Override
    @Nullable
    public String getKeyPrefix() {
        return "paint_";
    }

    /**
     * Shows the stroke row only while the saved "paint_style" equals PaintStyle.STROKE. The
     * decision comes from the stored value, not from the item passed in.
     */
    private boolean isStrokeStyle(AbstractSettingItem item) {
        return getEnum(PaintStyle.class, "paint_style") == PaintStyle.STROKE;
    }

    /**
     * Paint mode is offered when the environment type reports hasUniqueBitmap, or whenever the
     * fragment is not on the root. On the root of an environment without that flag, the row is
     * hidden.
     */
    private boolean isPaintModeVisible(AbstractSettingItem item) {
        return KAppUtils.getEnvType().hasUniqueBitmap() || !isOnRoot();
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();
        items.add(new EnumListItem(this, "paint_style")
                .setTitleRes(R.string.editor_settings_paint_style)
                .setIcon(CommunityMaterial.Icon.cmd_border_style)
                .setEnumClass(PaintStyle.class));
        items.add(new SwitchPrefItem(this, "paint_color")
                .setTitleRes(R.string.editor_settings_paint_color)
                .setIcon(CommunityMaterial.Icon.cmd_palette));
        // The stroke value is limited to 1 through 360.
        items.add(new RangeItem(this, "paint_stroke")
                .setTitleRes(R.string.editor_settings_paint_stroke)
                .setIcon(CommunityMaterial.Icon.cmd_border_all)
                .setMinValue(1).setMaxValue(360)
                .setVisibilityRule(this::isStrokeStyle));
        items.add(new EnumListItem(this, "paint_mode")
                .setTitleRes(R.string.editor_settings_paint_mode)
                .setIcon(CommunityMaterial.Icon.cmd_filter_outline)
                .setEnumClass(PaintMode.class)
                .setVisibilityRule(this::isPaintModeVisible));

        return items;
    }

}
