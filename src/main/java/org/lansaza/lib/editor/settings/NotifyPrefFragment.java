/*
 * Lists notification settings stored under the "notify_" prefix, mostly as read-only rows: all six
 * rows are non-selectable, and every row except the font row is disabled. The text, font and line
 * spacing rows have visibility rules, and each rule re-reads the stored "notify_icon" NotifyIcon
 * value, so these rows follow the current icon choice. The style and icon rows come first because
 * the rows after them depend on the icon value.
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
import org.lansaza.lib.options.NotifyIcon;
import org.lansaza.lib.options.NotifyStyle;

public class NotifyPrefFragment extends StaticRListPrefFragment {

    private boolean isCustomExpressionEnabled(AbstractSettingItem v) {
        // The text row shows only when the selected icon supports a custom expression.
        return getEnum(NotifyIcon.class, "notify_icon").getHasCustomExpression();
    }

    private boolean isCustomTypefaceEnabled(AbstractSettingItem v) {
        // This predicate and the line spacing one both test getHasCustomTypeface, so the font and
        // line spacing rows appear and disappear together.
        return getEnum(NotifyIcon.class, "notify_icon").getHasCustomTypeface();
    }

    private boolean isLineSpacingEnabled(AbstractSettingItem v) {
        return getEnum(NotifyIcon.class, "notify_icon").getHasCustomTypeface();
    }

    @Override
    @Nullable
    public String getKeyPrefix() {
        // Every key added in createItems starts with this prefix.
        return "notify_";
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        ArrayList<AbstractSettingItem> items = new ArrayList<>();

        items.add(new EnumListItem(this, "notify_style")
                .setTitleRes(R.string.editor_settings_notification_style)
                .setIcon(CommunityMaterial.Icon.cmd_page_layout_body)
                .setSelectable(false)
                .setEnabled(false)
                .setEnumClass(NotifyStyle.class));

        // The stored value of this key drives the three visibility rules above.
        items.add(new EnumListItem(this, "notify_icon")
                .setTitleRes(R.string.editor_settings_notification_icon)
                .setIcon(CommunityMaterial.Icon.cmd_image_multiple)
                .setSelectable(false)
                .setEnabled(false)
                .setEnumClass(NotifyIcon.class));

        items.add(new NumberItem(this, "notify_icon_pad")
                .setTitleRes(R.string.editor_settings_notification_pad)
                .setIcon(CommunityMaterial.Icon.cmd_resize_bottom_right)
                .setSelectable(false)
                .setEnabled(false));

        items.add(new BundleItem(this, "notify_icon_text")
                .setTitleRes(R.string.editor_settings_notification_text)
                .setIcon(CommunityMaterial.Icon.cmd_format_text)
                .setSelectable(false)
                .setEnabled(false)
                .setVisibilityRule(this::isCustomExpressionEnabled));

        // This is the only row not disabled, although, like the others, it cannot be selected.
        items.add(new ToggleablePrefItem(this, "notify_icon_font")
                .setTitleRes(R.string.editor_settings_notification_font)
                .setIcon(CommunityMaterial.Icon.cmd_format_font)
                .setSelectable(false)
                .setVisibilityRule(this::isCustomTypefaceEnabled));

        // Line spacing is visible under the same condition as the font row.
        items.add(new NumberItem(this, "notify_icon_line_spacing")
                .setTitleRes(R.string.editor_settings_notification_line_space)
                .setIcon(CommunityMaterial.Icon.cmd_format_align_justify)
                .setSelectable(false)
                .setEnabled(false)
                .setVisibilityRule(this::isLineSpacingEnabled));

        return items;
    }

}
