/*
 * Builds the position settings under the "position_" prefix. The anchor row is added only when a
 * module is present and reports gravity support. The two offset rows are added only when a module
 * is present and reports offset support, so the list holds four to seven rows. The four padding
 * rows are always added, each with range 0 to 9999 and default 25. Each padding row is guarded by
 * its own visibility rule, which reads the stored padding for that side.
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
import org.lansaza.lib.options.AnchorMode;

public class PositionPrefFragment extends StaticRListPrefFragment {

    @Override
    @Nullable
    public String getKeyPrefix() {
        return "position_";
    }

    /**
     * Away from the root, every padding row is shown. On the root, a side is shown only while its
     * stored padding is above zero, so 0 hides it there and 25 keeps it. The right, top and bottom
     * rules follow the same pattern with their own keys.
     */
    private boolean isPaddingLeftEnabled(AbstractSettingItem item) {
        return !isOnRoot() || getFloat("position_padding_left") > 0;
    }

    private boolean isPaddingRightEnabled(AbstractSettingItem item) {
        return !isOnRoot() || getFloat("position_padding_right") > 0;
    }

    private boolean isPaddingTopEnabled(AbstractSettingItem item) {
        return !isOnRoot() || getFloat("position_padding_top") > 0;
    }

    private boolean isPaddingBottomEnabled(AbstractSettingItem item) {
        return !isOnRoot() || getFloat("position_padding_bottom") > 0;
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();
        // getModule() is checked for null before each capability call. With no module, neither the
        // anchor row nor the offset rows are built.
        if (getModule() != null && getModule().hasGravity()) {
            items.add(new EnumListItem(this, "position_anchor")
                    .setTitleRes(R.string.editor_settings_anchor)
                    .setIcon(CommunityMaterial.Icon.cmd_magnet)
                    .setEnumClass(AnchorMode.class));
        }
        if (getModule() != null && getModule().hasOffset()) {
            items.add(new NumberItem(this, "position_offset_x")
                    .setTitleRes(R.string.editor_settings_offset_x)
                    .setIcon(CommunityMaterial.Icon.cmd_unfold_more_vertical));
            items.add(new NumberItem(this, "position_offset_y")
                    .setTitleRes(R.string.editor_settings_offset_y)
                    .setIcon(CommunityMaterial.Icon.cmd_unfold_more_horizontal));
        }

        // The padding rows come last and do not depend on the module.
        items.add(new NumberItem(this, "position_padding_left")
                .setTitleRes(R.string.editor_settings_padding_left)
                .setIcon(CommunityMaterial.Icon.cmd_arrow_left)
                .setMinValue(0).setMaxValue(9999).setDefaultValue(25)
                .setVisibilityRule(this::isPaddingLeftEnabled));

        items.add(new NumberItem(this, "position_padding_right")
                .setTitleRes(R.string.editor_settings_padding_right)
                .setIcon(CommunityMaterial.Icon.cmd_arrow_right)
                .setMinValue(0).setMaxValue(9999).setDefaultValue(25)
                .setVisibilityRule(this::isPaddingRightEnabled));

        items.add(new NumberItem(this, "position_padding_top")
                .setTitleRes(R.string.editor_settings_padding_top)
                .setIcon(CommunityMaterial.Icon.cmd_arrow_up)
                .setMinValue(0).setMaxValue(9999).setDefaultValue(25)
                .setVisibilityRule(this::isPaddingTopEnabled));

        items.add(new NumberItem(this, "position_padding_bottom")
                .setTitleRes(R.string.editor_settings_padding_bottom)
                .setIcon(CommunityMaterial.Icon.cmd_arrow_down)
                .setMinValue(0).setMaxValue(9999).setDefaultValue(25)
                .setVisibilityRule(this::isPaddingBottomEnabled));

        return items;
    }
}
