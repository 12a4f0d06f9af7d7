/*
 * Builds the style settings for a progress element under the "style_" prefix. Most rows are shown
 * or hidden by rules that combine the "progress_mode" value with this fragment's own style, shape
 * and grow values. The currentMode field remembers the mode seen when the fragment last became
 * visible. createItems clears it, and onVisibilityChanged compares it with the stored mode on each
 * later showing. When the mode differs, onPreferenceChanged("progress_mode") is called before the
 * field is updated, so mode edits made while this page was hidden still reach the change handler.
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
import org.lansaza.lib.options.ProgressAlign;
import org.lansaza.lib.options.ProgressMode;
import org.lansaza.lib.options.ProgressShape;
import org.lansaza.lib.options.ProgressStyle;

public class ProgressStylePrefFragment extends StaticRListPrefFragment {

    /**
     * Null means no mode has been captured since the items were last built. It is set on the first
     * visible callback that has a module present.
     */
    private ProgressMode currentMode = null;

    @Override
    @Nullable
    protected String getKeyPrefix() {
        return "style_";
    }

    private boolean isShapeVisible(AbstractSettingItem item) {
        return getEnum(ProgressMode.class, "progress_mode").hasShapes();
    }

    private boolean isCountVisible(AbstractSettingItem item) {
        return getEnum(ProgressMode.class, "progress_mode").hasCount();
    }

    /**
     * Height shows if either the mode or the chosen shape needs it, so a shape with height keeps
     * the row even under a mode without it.
     */
    private boolean isHeightVisible(AbstractSettingItem item) {
        return getEnum(ProgressMode.class, "progress_mode").hasHeight() ||
                getEnum(ProgressShape.class, "style_shape").hasHeight();
    }

    private boolean isGrowVisible(AbstractSettingItem item) {
        return getEnum(ProgressMode.class, "progress_mode").hasGrowth(getEnum(ProgressStyle.class, "style_style"));
    }

    /**
     * Align requires grow to be visible and the stored grow value to be non-zero. A grow of 0
     * hides align even when growth is supported.
     */
    private boolean isAlignVisible(AbstractSettingItem item) {
        return getEnum(ProgressMode.class, "progress_mode").hasGrowth(getEnum(ProgressStyle.class, "style_style")) &&
                getFloat("style_grow") != 0;
    }

    /**
     * Rotation is shown when the mode has shapes or when the chosen shape itself supports
     * rotation.
     */
    private boolean isRotateVisible(AbstractSettingItem item) {
        return getEnum(ProgressMode.class, "progress_mode").hasShapes() ||
                getEnum(ProgressShape.class, "style_shape").hasRotation();
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        // The super call runs first, so the base class sees the visibility change before any mode
        // comparison or change callback here.
        super.onVisibilityChanged(visible);
        // Nothing is tracked when hiding or when there is no module. On the first visible pass the
        // mode is only recorded, so no change callback fires then.
        if (visible && getModule() != null) {
            if (currentMode == null) {
                currentMode = getEnum(ProgressMode.class, "progress_mode");
            } else {
                ProgressMode mode = getEnum(ProgressMode.class, "progress_mode");
                if (currentMode != mode) {
                    onPreferenceChanged("progress_mode");
                    currentMode = mode;
                }
            }
        }
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        // Resetting here means a rebuilt list starts without a remembered mode, so the next
        // showing records the mode rather than comparing it.
        currentMode = null;
        List<AbstractSettingItem> items = new ArrayList<>();

        // Style
        items.add(new EnumListItem(this, "style_style")
                .setTitleRes(R.string.editor_settings_style)
                .setIcon(CommunityMaterial.Icon.cmd_chart_arc)
                .setEnumClass(ProgressStyle.class));

        items.add(new NumberItem(this, "style_size")
                .setTitleRes(R.string.editor_settings_size)
                .setIcon(CommunityMaterial.Icon.cmd_chart_bubble)
                .setMinValue(1)
                .setMaxValue(2000)
                .setDefaultValue(20));

        items.add(new EnumListItem(this, "style_shape")
                .setTitleRes(R.string.editor_settings_progress_shape)
                .setIcon(CommunityMaterial.Icon.cmd_unfold_more_vertical)
                .setEnumClass(ProgressShape.class)
                .setVisibilityRule(this::isShapeVisible));

        items.add(new NumberItem(this, "style_width")
                .setTitleRes(R.string.editor_settings_progress_width)
                .setIcon(CommunityMaterial.Icon.cmd_unfold_more_vertical)
                .setMinValue(1)
                .setMaxValue(10_000)
                .setDefaultValue(5)
                .setVisibilityRule(this::isCountVisible));

        items.add(new NumberItem(this, "style_height")
                .setTitleRes(R.string.editor_settings_progress_height)
                .setIcon(CommunityMaterial.Icon.cmd_unfold_more_horizontal)
                .setMinValue(1)
                .setMaxValue(10_000)
                .setDefaultValue(5)
                .setVisibilityRule(this::isHeightVisible));

        items.add(new NumberItem(this, "style_grow")
                .setTitleRes(R.string.editor_settings_grow)
                .setIcon(CommunityMaterial.Icon.cmd_resize_bottom_right)
                .setFullSpan()
                .setVisibilityRule(this::isGrowVisible));

        items.add(new EnumListItem(this, "style_align")
                .setTitleRes(R.string.editor_settings_progress_align)
                .setIcon(CommunityMaterial.Icon.cmd_format_indent_increase)
                .setEnumClass(ProgressAlign.class)
                .setVisibilityRule(this::isAlignVisible));

        items.add(new RangeItem(this, "style_rotate")
                .setTitleRes(R.string.editor_settings_rotate)
                .setIcon(CommunityMaterial.Icon.cmd_format_rotate_90)
                .setMinValue(0).setMaxValue(360)
                .setVisibilityRule(this::isRotateVisible));

        return items;
    }

}
