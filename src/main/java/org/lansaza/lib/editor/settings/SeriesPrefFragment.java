/*
 * Builds the series settings under the "series_" prefix. The formula, current and count rows
 * appear only while the stored "series_series" value is SeriesMode.CUSTOM. The text filter row is
 * built disabled. Rotation rows come from the base class helper with series-specific keys.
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
import org.lansaza.lib.options.SeriesMode;
import org.lansaza.lib.options.TextFilter;

public class SeriesPrefFragment extends StaticRListPrefFragment {

    @Override
    @Nullable
    protected String getKeyPrefix() {
        return "series_";
    }

    /**
     * The three custom rules are identical checks on the stored series mode; each row keeps its
     * own rule reference.
     */
    private boolean isCustomFormula(AbstractSettingItem item) {
        return getEnum(SeriesMode.class, "series_series") == SeriesMode.CUSTOM;
    }

    private boolean isCustomCurrent(AbstractSettingItem item) {
        return getEnum(SeriesMode.class, "series_series") == SeriesMode.CUSTOM;
    }

    private boolean isCustomSeriesCount(AbstractSettingItem item) {
        return getEnum(SeriesMode.class, "series_series") == SeriesMode.CUSTOM;
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();

        items.add(new EnumListItem(this, "series_series")
                .setTitleRes(R.string.editor_settings_series_mode)
                .setIcon(CommunityMaterial.Icon.cmd_format_list_bulleted)
                .setEnumClass(SeriesMode.class));

        // The formula row is a multiline bundle editor with an extra "index" of 1 attached through
        // putExtra, and it shows a tip as its summary.
        items.add(new BundleItem(this, "series_formula")
                .setTitleRes(R.string.editor_settings_series_formula)
                .setIcon(CommunityMaterial.Icon.cmd_select_all)
                .putExtra("index", 1)
                .setMultiline(true)
                .setSummaryRes(R.string.editor_settings_series_formula_tip)
                .setVisibilityRule(this::isCustomFormula));

        items.add(new BundleItem(this, "series_current")
                .setTitleRes(R.string.editor_settings_series_current)
                .setIcon(CommunityMaterial.Icon.cmd_tab_unselected)
                .setSummaryRes(R.string.editor_settings_series_current_tip)
                .setVisibilityRule(this::isCustomCurrent));

        // Count is limited to 5 through 100 and starts at 10, the same bounds as the progress
        // count row.
        items.add(new NumberItem(this, "series_count")
                .setTitleRes(R.string.editor_settings_series_count)
                .setIcon(CommunityMaterial.Icon.cmd_ethernet)
                .setMinValue(5).setMaxValue(100).setDefaultValue(10)
                .setVisibilityRule(this::isCustomSeriesCount));

        // disable() keeps the filter choice in the list but builds it in a disabled state.
        items.add(new EnumListItem(this, "series_filter")
                .setTitleRes(R.string.editor_settings_font_filter)
                .setIcon(CommunityMaterial.Icon.cmd_filter)
                .setEnumClass(TextFilter.class)
                .disable());

        // The rotation rows are appended last, so they follow all the series rows.
        addRotateItems(items, "series_rotate_mode", "series_rotate_offset", "series_rotate_radius");

        return items;
    }

}
