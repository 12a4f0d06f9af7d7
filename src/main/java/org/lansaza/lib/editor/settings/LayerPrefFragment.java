/*
 * Builds the settings rows for a layer module's "config_" keys and reacts when some of them
 * change. createItems chooses rows by the runtime type of getModule(): stacking and margin for
 * StackLayerModule, rotation rows when a LayerModule supports rotation, effect, alpha and filter
 * rows for OverlapLayerModule, and tiling only for a root overlap module whose environment allows
 * it. Rows that depend on other values carry visibility rules. These predicates re-read the stored
 * "config_fx" or "config_filter" enum, so dependent rows follow the current choice.
 * onPreferenceChanged handles timezone and location edits by posting an update and requesting a
 * network refresh.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.EmptyPrefItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.editor.settings.items.RangeItem;
import org.lansaza.lib.editor.settings.items.SwitchPrefItem;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.LayerFx;
import org.lansaza.lib.options.LayerStacking;
import org.lansaza.lib.options.LayerTileMode;
import org.lansaza.lib.options.Location;
import org.lansaza.lib.options.VisibleMode;
import org.lansaza.lib.render.LayerModule;
import org.lansaza.lib.render.OverlapLayerModule;
import org.lansaza.lib.render.StackLayerModule;
import org.lansaza.lib.scheduler.NetworkUpdateJob;

public class LayerPrefFragment extends StaticRListPrefFragment {

    /**
     * The item argument is ignored. The row shows for any module that has a parent, and for a
     * parentless module only when its preset style allows visibility at the root.
     */
    private boolean isVisibleItem(AbstractSettingItem v) {
        return (getModule().getParent() != null || getModule().getPresetStyle().hasRootVisibility());
    }

    /**
     * Each effect predicate reads the live "config_fx" value and asks that LayerFx constant which
     * parameter it uses, so nothing is cached between calls.
     */
    private boolean isFgColorEnabled(AbstractSettingItem v) {
        return getEnum(LayerFx.class, "config_fx").hasFgColor();
    }

    private boolean isBgColorEnabled(AbstractSettingItem v) {
        return getEnum(LayerFx.class, "config_fx").hasBgColor();
    }

    private boolean isRadiusEnabled(AbstractSettingItem v) {
        return getEnum(LayerFx.class, "config_fx").hasRadius();
    }

    private boolean isAngleEnabled(AbstractSettingItem v) {
        return getEnum(LayerFx.class, "config_fx").hasDistance();
    }

    private boolean isDistanceEnabled(AbstractSettingItem v) {
        return getEnum(LayerFx.class, "config_fx").hasDistance();
    }

    /**
     * The same pattern applies to the filter rows, which are driven by the BitmapColorFilter
     * stored under "config_filter".
     */
    private boolean isFilterAmountEnabled(AbstractSettingItem v) {
        return getEnum(BitmapColorFilter.class, "config_filter").hasAmount();
    }

    private boolean isFilterColorEnabled(AbstractSettingItem v) {
        return getEnum(BitmapColorFilter.class, "config_filter").hasColor();
    }

    @Override
    @Nullable
    public String getKeyPrefix() {
        // Every key added in createItems starts with this prefix.
        return "config_";
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        // The order of the add calls is the order in which the rows appear.
        ArrayList<AbstractSettingItem> items = new ArrayList<>();

        items.add(new EnumListItem(this, "config_visible")
                .setTitleRes(R.string.editor_settings_layer_visible)
                .setIcon(CommunityMaterial.Icon.cmd_eye)
                .setEnumClass(VisibleMode.class)
                .setVisibilityRule(this::isVisibleItem));

        // Stacking and margin only apply to modules that lay their children out in sequence, so
        // other module types never get these rows.
        if (getModule() instanceof StackLayerModule) {
            items.add(new EnumListItem(this, "config_stacking")
                    .setTitleRes(R.string.editor_settings_layer_stacking)
                    .setIcon(CommunityMaterial.Icon.cmd_sort_variant)
                    .setEnumClass(LayerStacking.class));

            items.add(new NumberItem(this, "config_margin")
                    .setTitleRes(R.string.editor_settings_layer_margin)
                    .setIcon(CommunityMaterial.Icon.cmd_format_line_spacing));
        }

        // The instanceof test in the same condition guards the cast. addRotateItems receives the
        // three keys it creates rows for: mode, offset and radius.
        if (getModule() instanceof LayerModule && ((LayerModule) getModule()).supportsRotation()) {
            addRotateItems(items,
                    "config_rotate_mode",
                    "config_rotate_offset",
                    "config_rotate_radius");
        }

        // Scale input is bounded to 5 through 10000, with 25 as the default value.
        items.add(new NumberItem(this, "config_scale_value")
                .setTitleRes(R.string.editor_settings_scale_value)
                .setIcon(CommunityMaterial.Icon.cmd_relative_scale)
                .setMinValue(5)
                .setMaxValue(10000)
                .setDefaultValue(25));

        // Location is listed but not selectable. Its key is still one of the two that
        // onPreferenceChanged acts on.
        items.add(new EnumListItem(this, "config_location")
                .setTitleRes(R.string.editor_settings_layer_location)
                .setIcon(CommunityMaterial.Icon.cmd_map_marker)
                .setEnumClass(Location.class)
                .setSelectable(false));

        items.add(new EmptyPrefItem(this, "config_tz")
                .setTitleRes(R.string.editor_settings_layer_timezone)
                .setIcon(CommunityMaterial.Icon.cmd_calendar_clock));

        if (getModule() instanceof OverlapLayerModule) {
            // The DROP_SHADOW option is toggled by the condition. It is on for any non-root
            // module; for a root module it is on only when the environment reports a unique
            // bitmap. For example, a root module in an environment without one gets false.
            items.add(new EnumListItem(this, "config_fx")
                    .setTitleRes(R.string.editor_settings_layer_fx)
                    .setIcon(CommunityMaterial.Icon.cmd_blur_linear)
                    .setEnumClass(LayerFx.class)
                    .toggleOrdinal(LayerFx.DROP_SHADOW, !isRootModule() || KAppUtils.getEnvType().hasUniqueBitmap()));

            // The foreground and background color switches appear only when the selected effect
            // uses that color.
            items.add(new SwitchPrefItem(this, "config_fx_fcolor")
                    .setTitleRes(R.string.editor_settings_layer_fx_fcolor)
                    .setIcon(CommunityMaterial.Icon.cmd_hololens)
                    .setVisibilityRule(this::isFgColorEnabled));

            items.add(new SwitchPrefItem(this, "config_fx_bcolor")
                    .setTitleRes(R.string.editor_settings_layer_fx_bcolor)
                    .setIcon(CommunityMaterial.Icon.cmd_format_color_fill)
                    .setVisibilityRule(this::isBgColorEnabled));

            items.add(new NumberItem(this, "config_fx_radius")
                    .setTitleRes(R.string.editor_settings_fx_shadow_blur)
                    .setIcon(CommunityMaterial.Icon.cmd_blur)
                    .setMinValue(0)
                    .setMaxValue(100)
                    .setDefaultValue(10)
                    .setVisibilityRule(this::isRadiusEnabled));

            // The direction accepts values from 0 through 360 and appears under the isAngleEnabled
            // rule.
            items.add(new RangeItem(this, "config_fx_angle")
                    .setTitleRes(R.string.editor_settings_fx_shadow_direction)
                    .setIcon(CommunityMaterial.Icon.cmd_navigation)
                    .setMinValue(0)
                    .setMaxValue(360)
                    .setVisibilityRule(this::isAngleEnabled));

            items.add(new NumberItem(this, "config_fx_dist")
                    .setTitleRes(R.string.editor_settings_fx_shadow_distance)
                    .setIcon(CommunityMaterial.Icon.cmd_arrow_expand)
                    .setMinValue(0)
                    .setMaxValue(100)
                    .setDefaultValue(10)
                    .setVisibilityRule(this::isDistanceEnabled));

            // Alpha is a 0 to 100 range and has no visibility rule, so it shows for every overlap
            // module.
            items.add(new RangeItem(this, "config_alpha")
                    .setTitleRes(R.string.editor_settings_bmp_alpha)
                    .setIcon(CommunityMaterial.Icon.cmd_contrast_box)
                    .setMinValue(0)
                    .setMaxValue(100));

            // The filter selector is disabled. The amount and color rows below still follow
            // whatever filter value is stored.
            items.add(new EnumListItem(this, "config_filter")
                    .setEnumClass(BitmapColorFilter.class)
                    .setTitleRes(R.string.editor_settings_bmp_filter)
                    .setIcon(CommunityMaterial.Icon.cmd_image_filter_black_white)
                    .setEnumClass(BitmapColorFilter.class)
                    .setEnabled(false));

            items.add(new RangeItem(this, "config_filter_amount")
                    .setTitleRes(R.string.editor_settings_bmp_filter_amount)
                    .setIcon(CommunityMaterial.Icon.cmd_tune)
                    .setMinValue(0)
                    .setMaxValue(100)
                    .setVisibilityRule(this::isFilterAmountEnabled));

            items.add(new SwitchPrefItem(this, "config_filter_color")
                    .setTitleRes(R.string.editor_settings_bmp_filter_color)
                    .setIcon(CommunityMaterial.Icon.cmd_image_filter_black_white)
                    .setVisibilityRule(this::isFilterColorEnabled));
        }

        // All three conditions must hold: root module, an environment that supports tiling, and an
        // overlap module.
        if (isRootModule() && KAppUtils.getEnvType().hasTiling() && getModule() instanceof OverlapLayerModule) {
            items.add(new EnumListItem(this, "config_tiling")
                    .setTitleRes(R.string.editor_settings_layer_tiling)
                    .setIcon(CommunityMaterial.Icon.cmd_view_grid)
                    .setEnumClass(LayerTileMode.class));
        }

        return items;
    }

    @Override
    protected void onPreferenceChanged(@NonNull String key) {
        // Only timezone and location changes do anything here; all other keys are ignored.
        if ("config_tz".equals(key) || "config_location".equals(key)) {
            // Listeners are notified through ContentUpdater first. A network update is then
            // requested for the editor activity with the first flag set and the other three
            // cleared.
            ContentUpdater.getInstance().postFlags(new UpdateFlags(268435536L));

            NetworkUpdateJob.Companion.requestUpdate(getEditorActivity(), true, false, false, false);
        }
    }

}
