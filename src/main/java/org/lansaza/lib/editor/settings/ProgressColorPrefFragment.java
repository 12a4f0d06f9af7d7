/*
 * Builds the color settings of a progress element under the "color_" prefix. The "color_color"
 * choice drives three visibility rules: the foreground, gradient and multi-color rows each ask the
 * stored ProgressColorMode whether it uses that kind of color. The background color row has no
 * rule and is always listed. The paint mode row is added only in the same environment-or-non-root
 * case that PaintPrefFragment uses as a visibility rule.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.BundleItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.SwitchPrefItem;
import org.lansaza.lib.options.PaintMode;
import org.lansaza.lib.options.ProgressColorMode;

/**
 * Editor progress "Color" fragment
 */
public class ProgressColorPrefFragment extends StaticRListPrefFragment {

    @Override
    @Nullable
    protected String getKeyPrefix() {
        return "color_";
    }

    /**
     * Each of these three rules reads the saved "color_color" enum at the moment it is evaluated,
     * rather than a value cached in this fragment.
     */
    private boolean isFgColorVisible(AbstractSettingItem item) {
        return getEnum(ProgressColorMode.class, "color_color").hasFGColor();
    }

    private boolean isGradientColorVisible(AbstractSettingItem item) {
        return getEnum(ProgressColorMode.class, "color_color").hasGradientColor();
    }

    private boolean isMultiColorVisible(AbstractSettingItem item) {
        return getEnum(ProgressColorMode.class, "color_color").hasMultiColor();
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();
        items.add(new EnumListItem(this, "color_color")
                .setTitleRes(R.string.editor_settings_progress_mode)
                .setIcon(CommunityMaterial.Icon.cmd_invert_colors)
                .setEnumClass(ProgressColorMode.class));
        items.add(new SwitchPrefItem(this, "color_fgcolor")
                .setTitleRes(R.string.editor_settings_paint_fgcolor)
                .setIcon(CommunityMaterial.Icon.cmd_palette)
                .setVisibilityRule(this::isFgColorVisible));
        items.add(new SwitchPrefItem(this, "color_bgcolor")
                .setTitleRes(R.string.editor_settings_paint_bgcolor)
                .setIcon(CommunityMaterial.Icon.cmd_format_color_fill));
        items.add(new SwitchPrefItem(this, "color_tcolor")
                .setTitleRes(R.string.editor_settings_paint_gcolor)
                .setIcon(CommunityMaterial.Icon.cmd_palette_advanced)
                .setVisibilityRule(this::isGradientColorVisible));
        items.add(new BundleItem(this, "color_mcolor")
                .setTitleRes(R.string.editor_settings_paint_mcolor)
                .setIcon(CommunityMaterial.Icon.cmd_gradient)
                .setSummaryRes(R.string.editor_settings_paint_mcolor_tip)
                .setVisibilityRule(this::isMultiColorVisible));
        // Unlike the paint mode row in PaintPrefFragment, this condition is checked once, when
        // items are created. The row is therefore either present or absent for the life of this
        // list, rather than toggled by a visibility rule.
        if (KAppUtils.getEnvType().hasUniqueBitmap() || !isOnRoot()) {
            items.add(new EnumListItem(this, "color_mode")
                    .setTitleRes(R.string.editor_settings_paint_mode)
                    .setIcon(CommunityMaterial.Icon.cmd_image_filter_black_white)
                    .setEnumClass(PaintMode.class));
        }
        return items;
    }

}
