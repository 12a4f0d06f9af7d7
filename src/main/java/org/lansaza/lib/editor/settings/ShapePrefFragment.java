/*
 * Builds the fixed settings list for a shape: a shape-type picker, width and height, corners,
 * angle, path formula, path scale mode and the shared rotation entries. Most entries after the
 * picker carry a visibility rule that rereads the current shape_type through getEnum, so the
 * chosen Shape decides which of them appear. All keys, the rotation keys included, begin with the
 * "shape_" prefix returned by getKeyPrefix.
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
import org.lansaza.lib.editor.settings.items.RangeItem;
import org.lansaza.lib.options.PathScaleMode;
import org.lansaza.lib.options.Shape;

public class ShapePrefFragment extends StaticRListPrefFragment {
    @Override
    @Nullable
    protected String getKeyPrefix() {
        // Every key handed to the items in createItems starts with this prefix, including the
        // three rotation keys.
        return "shape_";
    }


    @Override
    protected List<AbstractSettingItem> createItems() {
        ArrayList<AbstractSettingItem> out = new ArrayList<>();
        // The value picked here under shape_type is what the height, corners, angle, path and
        // path-scale visibility rules read back.
        out.add(new EnumListItem(this, "shape_type")
                .setTitleRes(R.string.editor_settings_shape_type)
                .setIcon(CommunityMaterial.Icon.cmd_shape_plus)
                .setEnumClass(Shape.class));
        // Width accepts 1 to 10000 and starts at 20; it has no visibility rule, so every shape
        // type shows it.
        NumberItem shapeItem = new NumberItem(this, "shape_width")
                .setTitleRes(R.string.editor_settings_shape_width)
                .setIcon(CommunityMaterial.Icon.cmd_ruler)
                .setMinValue(1)
                .setMaxValue(10000)
                .setDefaultValue(20);
        out.add(shapeItem);
        // Height has the same 1 to 10000 range and default 20 as width, but it is offered only
        // when the selected Shape reports itself as not symmetric.
        out.add(new NumberItem(this, "shape_height")
                .setTitleRes(R.string.editor_settings_shape_height)
                .setIcon(CommunityMaterial.Icon.cmd_ruler)
                .setMinValue(1)
                .setMaxValue(10000)
                .setDefaultValue(20)
                .setVisibilityRule(this::isAsymmetric));
        // Corners and angle both range 0 to 360 inclusive, unlike the rotation offset added below,
        // which stops at 359.
        out.add(new RangeItem(this, "shape_corners")
                .setTitleRes(R.string.editor_settings_shape_corners)
                .setIcon(CommunityMaterial.Icon.cmd_rounded_corner)
                .setMinValue(0)
                .setMaxValue(360)
                .setVisibilityRule(this::supportsCorners));
        out.add(new RangeItem(this, "shape_angle")
                .setTitleRes(R.string.editor_settings_shape_angle)
                .setIcon(CommunityMaterial.Icon.cmd_vector_triangle)
                .setMinValue(0)
                .setMaxValue(360)
                .setVisibilityRule(this::supportsAngle));
        // The path formula and its scale mode are both gated on shape_type being exactly
        // Shape.PATH; isPathShape and showPathScale test the same condition.
        out.add(new BundleItem(this, "shape_path")
                .setTitleRes(R.string.option_shape_path)
                .setSummaryRes(R.string.editor_settings_shape_path_formula_tip)
                .setIcon(CommunityMaterial.Icon.cmd_vector_curve)
                .setVisibilityRule(this::isPathShape));
        out.add(new EnumListItem(this, "shape_path_scale")
                .setTitleRes(R.string.editor_settings_scale_mode)
                .setIcon(CommunityMaterial.Icon.cmd_relative_scale)
                .setEnumClass(PathScaleMode.class)
                .setVisibilityRule(this::showPathScale));
        // Rotation entries go last; flip modes are turned off, and the radius entry is added only
        // when isOnRoot() holds at build time.
        addRotateItems(out, "shape_rotate_mode",
                "shape_rotate_offset",
                "shape_rotate_radius");
        return out;
    }

    /**
     * The item argument is ignored; each rule here depends only on the current shape_type value.
     */
    private boolean isAsymmetric(AbstractSettingItem node) {
        return !getEnum(Shape.class, "shape_type").isSymmetric();
    }

    private boolean supportsCorners(AbstractSettingItem item) {
        return getEnum(Shape.class, "shape_type").hasRoundedCorners();
    }

    private boolean supportsAngle(AbstractSettingItem item) {
        return getEnum(Shape.class, "shape_type").hasAngle();
    }

    private boolean isPathShape(AbstractSettingItem item) {
        return getEnum(Shape.class, "shape_type") == Shape.PATH;
    }

    private boolean showPathScale(AbstractSettingItem item) {
        return getEnum(Shape.class, "shape_type") == Shape.PATH;
    }

}
