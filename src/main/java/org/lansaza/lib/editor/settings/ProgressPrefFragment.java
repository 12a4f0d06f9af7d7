/*
 * Builds the progress source settings under the "progress_" prefix and keeps the level row's range
 * tied to the stored min and max. The min, max, level and count rows are visible only while the
 * chosen Progress value reports isCustom. When onPreferenceChanged receives "progress_min" or
 * "progress_max", the level row is looked up and its bounds are reset from the new values.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.options.Progress;
import org.lansaza.lib.options.ProgressMode;

public class ProgressPrefFragment extends StaticRListPrefFragment {
    @Override
    @Nullable
    protected String getKeyPrefix() {
        return "progress_";
    }

    /**
     * The four custom rules give the same answer from the same "progress_progress" value; they
     * differ only by name.
     */
    private boolean isCustomMin(AbstractSettingItem item) {
        return getEnum(Progress.class, "progress_progress").isCustom();
    }

    private boolean isCustomMax(AbstractSettingItem item) {
        return getEnum(Progress.class, "progress_progress").isCustom();
    }

    private boolean isCustomLevel(AbstractSettingItem item) {
        return getEnum(Progress.class, "progress_progress").isCustom();
    }

    private boolean isCustomCount(AbstractSettingItem item) {
        return getEnum(Progress.class, "progress_progress").isCustom();
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();

        items.add(new EnumListItem(this, "progress_progress")
                .setTitleRes(R.string.editor_settings_progress_progress)
                .setIcon(CommunityMaterial.Icon.cmd_barcode)
                .setEnumClass(Progress.class));

        items.add(new NumberItem(this, "progress_min")
                .setTitleRes(R.string.editor_settings_progress_min)
                .setIcon(CommunityMaterial.Icon.cmd_format_horizontal_align_left)
                .setVisibilityRule(this::isCustomMin));

        items.add(new NumberItem(this, "progress_max")
                .setTitleRes(R.string.editor_settings_progress_max)
                .setIcon(CommunityMaterial.Icon.cmd_format_horizontal_align_right)
                .setVisibilityRule(this::isCustomMax));

        // These bounds are read once here as floats and cast to int, which truncates toward zero.
        // A stored min of 2.7 gives 2, and -1.5 gives -1. Later edits to min and max are applied
        // through onPreferenceChanged.
        items.add(new NumberItem(this, "progress_level")
                .setTitleRes(R.string.editor_settings_progress_level)
                .setIcon(CommunityMaterial.Icon.cmd_stairs)
                .setMinValue((int) getFloat("progress_min"))
                .setMaxValue((int) getFloat("progress_max"))
                .setVisibilityRule(this::isCustomLevel));

        items.add(new EnumListItem(this, "progress_mode")
                .setTitleRes(R.string.editor_settings_progress_mode)
                .setIcon(CommunityMaterial.Icon.cmd_chart_arc)
                .setEnumClass(ProgressMode.class));

        items.add(new NumberItem(this, "progress_count")
                .setTitleRes(R.string.editor_settings_progress_count)
                .setIcon(CommunityMaterial.Icon.cmd_counter)
                .setMinValue(5).setMaxValue(100).setDefaultValue(10)
                .setVisibilityRule(this::isCustomCount));

        // The rotation rows come from the base class helper under three progress-specific keys.
        addRotateItems(items, "progress_rotate_mode", "progress_rotate_offset", "progress_rotate_radius");

        return items;
    }

    @Override
    public void onPreferenceChanged(@NonNull String prefKey) {
        // Only min or max changes matter here; any other key leaves the list untouched. For
        // example, raising progress_max from 100 to 200 sets the level row's maximum to 200 and
        // refreshes that row.
        if ("progress_min".equals(prefKey) || "progress_max".equals(prefKey)) {
            NumberItem numberItem = (NumberItem) findItem("progress_level");
            // findItem can yield null when no row with that key exists, in which case nothing is
            // updated.
            if (numberItem != null) {
                numberItem.setMinValue((int) getFloat("progress_min"));
                numberItem.setMaxValue((int) getFloat("progress_max"));
                refreshItem(numberItem);
            }
        }
    }
}
