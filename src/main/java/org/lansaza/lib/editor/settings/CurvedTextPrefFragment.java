/*
 * Builds a fixed settings list for curved text, with every key under the "text_" prefix. The items
 * cover the text expression, font family, size and curve mode, plus angle, width, spacing,
 * rotation, ratio and skew. Width and spacing are visible only while the CurvedTextMode selected
 * in "text_mode" reports that it uses them.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.BundleItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.editor.settings.items.ToggleablePrefItem;
import org.lansaza.lib.options.CurvedTextMode;
import org.lansaza.lib.options.TextFilter;

public class CurvedTextPrefFragment extends StaticRListPrefFragment {

    /**
     * Visibility check for the width item. It reads the "text_mode" enum and ignores the item
     * passed in; isSpacingEnabled follows the same pattern.
     */
    private boolean isWidthEnabled(AbstractSettingItem x) {
        return getEnum(CurvedTextMode.class, "text_mode").hasWidth();
    }

    private boolean isSpacingEnabled(AbstractSettingItem x) {
        return getEnum(CurvedTextMode.class, "text_mode").hasSpacing();
    }

    @Nullable
    @Override
    protected String getKeyPrefix() {
        return "text_";
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();

        // The text is added as a BundleItem rather than a number or enum item, and it comes first
        // in the list.
        items.add(new BundleItem(this, "text_expression")
                .setTitleRes(R.string.editor_settings_text)
                .setIcon(CommunityMaterial.Icon.cmd_format_list_numbers)
        );
        items.add(new ToggleablePrefItem(this, "text_family")
                .setTitleRes(R.string.editor_settings_font_family)
                .setIcon(CommunityMaterial.Icon.cmd_format_font)
        );
        // The font height runs from 1 to 720 and defaults to 20.
        items.add(new NumberItem(this, "text_size")
                .setTitleRes(R.string.editor_settings_font_height)
                .setIcon(CommunityMaterial.Icon.cmd_format_size)
                .setMinValue(1)
                .setMaxValue(720)
                .setDefaultValue(20)
        );
        items.add(new EnumListItem(this, "text_mode")
                .setTitleRes(R.string.editor_settings_font_mode)
                .setIcon(CommunityMaterial.Icon.cmd_sort)
                .setEnumClass(CurvedTextMode.class)
        );
        // The filter list is created with its enum class set, then disabled before it is added to
        // the list.
        items.add(new EnumListItem(this, "text_filter")
                .setTitleRes(R.string.editor_settings_font_filter)
                .setIcon(CommunityMaterial.Icon.cmd_filter)
                .setEnumClass(TextFilter.class)
                .disable()
        );
        // The angle accepts negative values, from -360 to 360, with a default of 15.
        items.add(new NumberItem(this, "text_angle")
                .setTitleRes(R.string.editor_settings_shape_angle)
                .setIcon(CommunityMaterial.Icon.cmd_vector_curve)
                .setMinValue(-360)
                .setMaxValue(360)
                .setDefaultValue(15)
        );
        // Shown only while the current CurvedTextMode reports hasWidth. The range is 1 to 1000 and
        // the default is 25.
        items.add(new NumberItem(this, "text_width")
                .setTitleRes(R.string.editor_settings_font_text_width)
                .setIcon(CommunityMaterial.Icon.cmd_unfold_more_vertical)
                .setMinValue(1)
                .setMaxValue(1000)
                .setDefaultValue(25)
                .setVisibilityRule((x) -> this.isWidthEnabled(x))
        );
        // Unlike width, spacing may be negative, from -1000 to 1000 with a default of 5, and it
        // follows hasSpacing instead.
        items.add(new NumberItem(this, "text_spacing")
                .setTitleRes(R.string.editor_settings_font_text_spacing)
                .setIcon(CommunityMaterial.Icon.cmd_format_line_spacing)
                .setMinValue(-1000)
                .setMaxValue(1000)
                .setDefaultValue(5)
                .setVisibilityRule((x) -> this.isSpacingEnabled(x))
        );

        // Adds the rotation items after spacing and before ratio, using the three text_rotate
        // keys.
        addRotateItems(items, "text_rotate_mode", "text_rotate_offset", "text_rotate_radius");

        // Ratio is bounded at ±80 and skew at ±1000, so both can be set either side of zero.
        items.add(new NumberItem(this, "text_ratio")
                .setTitleRes(R.string.editor_settings_shape_ratio)
                .setIcon(CommunityMaterial.Icon.cmd_relative_scale)
                .setMinValue(-80)
                .setMaxValue(80)
                .setDefaultValue(5)
        );
        items.add(new NumberItem(this, "text_skew")
                .setTitleRes(R.string.editor_settings_shape_skew)
                .setIcon(CommunityMaterial.Icon.cmd_format_italic)
                .setMinValue(-1000)
                .setMaxValue(1000)
                .setDefaultValue(25)
        );

        return items;
    }
}
