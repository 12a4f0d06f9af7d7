/*
 * Abstract base for setting lists whose items are fixed: isStatic returns true, each subclass must
 * supply a key prefix and its items, and two helpers append a standard group of rotation entries.
 * The rotation mode picker's value, read back through getEnum with the caller's rotateKey, decides
 * whether the offset and radius entries are visible. The radius entry is only built when the
 * fragment is on the root at build time.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.editor.settings.items.RangeItem;
import org.lansaza.lib.options.Rotate;

public abstract class StaticRListPrefFragment extends BaseRListPrefFragment {


    @Override
    protected boolean isStatic() {
        return true;
    }

    /**
     * Redeclared abstract so every concrete list must state its prefix; the annotation allows
     * null.
     */
    @Override
    @Nullable
    abstract protected String getKeyPrefix();

    @Override
    abstract protected List<AbstractSettingItem> createItems();

    /**
     * Calls with allowFlip false, so FLIP_X and FLIP_Y are passed to toggleOrdinal with false.
     */
    protected final void addRotateItems(@NonNull List<AbstractSettingItem> items, @NonNull String rotateKey, @NonNull String offsetKey, @NonNull String radiusKey) {
        addRotateItemsWithFlip(items, rotateKey, offsetKey, radiusKey, false);
    }

    /**
     * Appends two or three items: the mode picker, the offset, and the radius only when isOnRoot()
     * is true at the moment this runs.
     */
    protected final void addRotateItemsWithFlip(@NonNull List<AbstractSettingItem> items, @NonNull String rotateKey, @NonNull String offsetKey, @NonNull String radiusKey, boolean allowFlip) {
        EnumListItem listItem = new EnumListItem(this, rotateKey)
                .setTitleRes(R.string.editor_settings_rotate_mode)
                .setIcon(CommunityMaterial.Icon.cmd_rotate_right)
                .setEnumClass(Rotate.class);
        if (!allowFlip) {
            // Only when allowFlip is false are FLIP_X and FLIP_Y passed to toggleOrdinal with
            // false.
            listItem.toggleOrdinal(Rotate.FLIP_X, false)
                    .toggleOrdinal(Rotate.FLIP_Y, false);
        }

        items.add(listItem);
        // Offset accepts 0 to 359; the lambda captures rotateKey so each list checks its own mode
        // key rather than a shared one.
        items.add(new RangeItem(this, offsetKey)
                .setTitleRes(R.string.editor_settings_rotate_offset)
                .setIcon(CommunityMaterial.Icon.cmd_rotate_right)
                .setMinValue(0)
                .setMaxValue(359)
                .setVisibilityRule((item) -> isRotateOffsetEnabled(rotateKey, item)));

        if (isOnRoot()) {
            // Radius spans -720 to 720, so negative values are accepted, and it defaults to 20.
            items.add(new NumberItem(this, radiusKey)
                    .setTitleRes(R.string.editor_settings_rotate_radius)
                    .setIcon(CommunityMaterial.Icon.cmd_rotate_right)
                    .setMinValue(-720)
                    .setMaxValue(720)
                    .setDefaultValue(20)
                    .setVisibilityRule((item) -> isRotateRadiusEnabled(rotateKey, item)));
        }
    }

    /**
     * The item argument is unused; visibility follows only the Rotate value stored under
     * rotateKey.
     */
    private boolean isRotateOffsetEnabled(String rotateKey, AbstractSettingItem item) {
        return getEnum(Rotate.class, rotateKey).hasOffset();
    }

    private boolean isRotateRadiusEnabled(String rotateKey, AbstractSettingItem item) {
        // RotationHelper applies the radius to every 2D rotation
        return getEnum(Rotate.class, rotateKey).is2DRotation();
    }
}
