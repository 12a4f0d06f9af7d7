/*
 * Builds a fixed settings list for a font icon, using keys prefixed "icon_": the icon set, the
 * icon, the size, and then the shared rotation items. The icon item refers to the set item through
 * the "icon_set" key.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.editor.settings.items.PlainPrefItem;
import org.lansaza.lib.editor.settings.items.StringPrefItem;

public class FontIconPrefFragment extends StaticRListPrefFragment {
    @Nullable
    @Override
    protected String getKeyPrefix() {
        return "icon_";
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();

        items.add(new PlainPrefItem(this, "icon_set")
                .setTitleRes(R.string.editor_settings_fonticon_set)
                .setIcon(CommunityMaterial.Icon.cmd_archive)
        );
        // The icon item is given the set item's key, "icon_set", as its value.
        items.add(new StringPrefItem(this, "icon_icon")
                .setTitleRes(R.string.editor_settings_fonticon_icon)
                .setIcon(CommunityMaterial.Icon.cmd_font_awesome)
                .setValue("icon_set")
        );
        // The size accepts 1 to 10000 and defaults to 20.
        items.add(new NumberItem(this, "icon_size")
                .setTitleRes(R.string.editor_settings_fonticon_size)
                .setIcon(CommunityMaterial.Icon.cmd_ruler)
                .setMinValue(1)
                .setMaxValue(10000)
                .setDefaultValue(20)
        );

        // Rotation items are appended last, under the icon_rotate keys.
        addRotateItems(items, "icon_rotate_mode", "icon_rotate_offset", "icon_rotate_radius");

        return items;
    }
}
