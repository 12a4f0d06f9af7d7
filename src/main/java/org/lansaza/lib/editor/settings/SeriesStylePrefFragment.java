/*
 * Builds the style settings for a series element under the "style_" prefix, the same prefix
 * ProgressStylePrefFragment uses. Only the size and spacing rows have visibility rules, both
 * driven by the SeriesSpacingMode stored in "style_mode". The remaining rows are always listed:
 * style, text size, font family, alignment, grow mode, grow and rotation.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.editor.settings.items.RangeItem;
import org.lansaza.lib.editor.settings.items.ToggleablePrefItem;
import org.lansaza.lib.options.GrowMode;
import org.lansaza.lib.options.ProgressStyle;
import org.lansaza.lib.options.SeriesSpacingMode;
import org.lansaza.lib.options.TextAlign;

public class SeriesStylePrefFragment extends StaticRListPrefFragment {
    @Override
    @Nullable
    protected String getKeyPrefix() {
        return "style_";
    }

    /**
     * The size and spacing rows are decided by two separate queries on the same stored spacing
     * mode, so each row follows its own flag.
     */
    private boolean isSizeVisible(AbstractSettingItem item) {
        return getEnum(SeriesSpacingMode.class, "style_mode").hasSize();
    }

    private boolean isSpacingVisible(AbstractSettingItem item) {
        return getEnum(SeriesSpacingMode.class, "style_mode").hasSpacing();
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();

        items.add(new EnumListItem(this, "style_style")
                .setTitleRes(R.string.editor_settings_style)
                .setIcon(CommunityMaterial.Icon.cmd_vector_curve)
                .setEnumClass(ProgressStyle.class));

        // The spacing mode choice comes before the size and spacing rows whose visibility depends
        // on it.
        items.add(new EnumListItem(this, "style_mode")
                .setTitleRes(R.string.editor_settings_spacing_mode)
                .setIcon(CommunityMaterial.Icon.cmd_format_line_spacing)
                .setEnumClass(SeriesSpacingMode.class));

        items.add(new NumberItem(this, "style_size")
                .setTitleRes(R.string.editor_settings_size)
                .setIcon(CommunityMaterial.Icon.cmd_unfold_more_vertical)
                .setMinValue(1).setMaxValue(2000).setDefaultValue(20)
                .setVisibilityRule(this::isSizeVisible));

        // Unlike size, spacing sets no min, max or default here.
        items.add(new NumberItem(this, "style_spacing")
                .setTitleRes(R.string.editor_settings_spacing)
                .setIcon(CommunityMaterial.Icon.cmd_unfold_more_horizontal)
                .setVisibilityRule(this::isSpacingVisible));

        // Text size uses the same 1 to 2000 range and default of 20 as the element size.
        items.add(new NumberItem(this, "style_tsize")
                .setTitleRes(R.string.editor_settings_series_tsize)
                .setIcon(CommunityMaterial.Icon.cmd_format_size)
                .setMinValue(1).setMaxValue(2000).setDefaultValue(20));

        items.add(new ToggleablePrefItem(this, "style_tfamily")
                .setTitleRes(R.string.editor_settings_font_family)
                .setIcon(CommunityMaterial.Icon.cmd_format_font));

        items.add(new EnumListItem(this, "style_align")
                .setTitleRes(R.string.editor_settings_font_align)
                .setIcon(CommunityMaterial.Icon.cmd_format_indent_increase)
                .setEnumClass(TextAlign.class));

        // Grow mode and grow are both always shown here, whereas the progress style page hides
        // grow behind a mode rule.
        items.add(new EnumListItem(this, "style_gmode")
                .setTitleRes(R.string.editor_settings_grow_mode)
                .setIcon(CommunityMaterial.Icon.cmd_decimal_increase)
                .setEnumClass(GrowMode.class));

        items.add(new NumberItem(this, "style_grow")
                .setTitleRes(R.string.editor_settings_grow)
                .setIcon(CommunityMaterial.Icon.cmd_resize_bottom_right));

        // Rotation is limited to 0 through 360.
        items.add(new RangeItem(this, "style_rotate")
                .setTitleRes(R.string.editor_settings_rotate)
                .setIcon(CommunityMaterial.Icon.cmd_format_rotate_90)
                .setMinValue(0).setMaxValue(360));

        return items;
    }

}
