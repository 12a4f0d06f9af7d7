/*
 * Builds the fixed settings list for a text element under "text_" keys: expression, font family,
 * size mode, dimension entries, alignment, filter and rotation. The FontSize chosen under
 * text_size_type is reread by four visibility rules to decide which of width, height, line count
 * and font size appear. getKeyPrefix is widened to public here, which Java allows for an override
 * of a protected method.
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
import org.lansaza.lib.options.FontSize;
import org.lansaza.lib.options.TextAlign;
import org.lansaza.lib.options.TextFilter;

public class TextPrefFragment extends StaticRListPrefFragment {
    @Override
    @Nullable
    public String getKeyPrefix() {
        return "text_";
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        ArrayList<AbstractSettingItem> out = new ArrayList<>();

        out.add(new BundleItem(this, "text_expression")
                .setTitleRes(R.string.editor_settings_text)
                .setIcon(CommunityMaterial.Icon.cmd_textbox)
                .check());
        out.add(new ToggleablePrefItem(this, "text_family")
                .setTitleRes(R.string.editor_settings_font_family)
                .setIcon(CommunityMaterial.Icon.cmd_format_font));
        // The FontSize selected here is the only input to the width, height, lines and size
        // visibility rules below.
        out.add(new EnumListItem(this, "text_size_type")
                .setTitleRes(R.string.editor_settings_font_size_type)
                .setIcon(CommunityMaterial.Icon.cmd_format_paragraph)
                .setEnumClass(FontSize.class));
        // Width and height share the range 1 to 10000 with default 20; each appears only when the
        // selected FontSize reports it has that dimension.
        out.add(new NumberItem(this, "text_width")
                .setTitleRes(R.string.editor_settings_font_text_width)
                .setIcon(CommunityMaterial.Icon.cmd_ruler)
                .setMinValue(1)
                .setMaxValue(10000)
                .setDefaultValue(20)
                .setVisibilityRule(this::supportsWidth));
        out.add(new NumberItem(this, "text_height")
                .setTitleRes(R.string.editor_settings_font_text_height)
                .setIcon(CommunityMaterial.Icon.cmd_ruler)
                .setMinValue(1)
                .setMaxValue(10000)
                .setDefaultValue(20)
                .setVisibilityRule(this::supportsHeight));
        // Line count allows 0 up to 100 and defaults to 5, unlike the other numbers, which start
        // at 1; it shows only when the size mode supports a line limit.
        out.add(new NumberItem(this, "text_lines")
                .setTitleRes(R.string.editor_settings_font_text_lines)
                .setIcon(CommunityMaterial.Icon.cmd_sort_variant)
                .setMinValue(0)
                .setMaxValue(100)
                .setDefaultValue(5)
                .setVisibilityRule(this::supportsMaxLines));
        // Font size is shown only for SINGLE_FONT_HEIGHT and FIXED_WIDTH, as decided by
        // isFixedSize.
        out.add(new NumberItem(this, "text_size")
                .setTitleRes(R.string.editor_settings_font_height)
                .setIcon(CommunityMaterial.Icon.cmd_format_size)
                .setMinValue(1)
                .setMaxValue(10000)
                .setDefaultValue(20)
                .setVisibilityRule(this::isFixedSize));
        out.add(new EnumListItem(this, "text_align")
                .setTitleRes(R.string.editor_settings_font_align)
                .setIcon(CommunityMaterial.Icon.cmd_format_align_center)
                .setEnumClass(TextAlign.class));
        // The filter entry is built with its enum class set and then disable() is applied.
        out.add(new EnumListItem(this, "text_filter")
                .setTitleRes(R.string.editor_settings_font_filter)
                .setIcon(CommunityMaterial.Icon.cmd_filter)
                .setEnumClass(TextFilter.class)
                .disable());
        // Rotation entries come last with text_ keys; as with shapes, flip modes are turned off
        // and the radius item needs isOnRoot().
        addRotateItems(out, "text_rotate_mode", "text_rotate_offset", "text_rotate_radius");

        return out;
    }

    /**
     * Each of these rules ignores its item argument and rereads text_size_type on every call.
     */
    private boolean supportsWidth(AbstractSettingItem item) {
        return getEnum(FontSize.class, "text_size_type").hasWidth();
    }

    private boolean supportsHeight(AbstractSettingItem item) {
        return getEnum(FontSize.class, "text_size_type").hasHeight();
    }

    private boolean supportsMaxLines(AbstractSettingItem item) {
        return getEnum(FontSize.class, "text_size_type").hasMaxLines();
    }

    /**
     * Compares by identity against two enum constants: FIXED_WIDTH returns true, while any other
     * FontSize, such as one only reporting a width, returns false.
     */
    private boolean isFixedSize(AbstractSettingItem item) {
        FontSize fontSize = getEnum(FontSize.class, "text_size_type");
        return fontSize == FontSize.SINGLE_FONT_HEIGHT ||
                fontSize == FontSize.FIXED_WIDTH;
    }
}
