/*
 * Builds the settings list for an image layer, choosing items by whether the fragment's module is
 * a MovieModule. A movie module gets a movie picker and a MovieMode list. Any other module gets a
 * bitmap picker, an SVG picker and a BitmapMode list, and the bitmap_mode value decides which of
 * the two pickers is visible. Several items are shown only when the currently selected enum
 * reports that it uses them: width and height follow the scale mode, and the amount and colour
 * items follow the filter. All keys share the "bitmap_" prefix that getKeyPrefix returns.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.filter.ImageFilters;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.BitmapModePrefItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.editor.settings.items.RangeItem;
import org.lansaza.lib.editor.settings.items.SimplePrefItem;
import org.lansaza.lib.editor.settings.items.SwitchPrefItem;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.BitmapMode;
import org.lansaza.lib.options.BitmapScaleMode;
import org.lansaza.lib.options.MovieMode;
import org.lansaza.lib.render.MovieModule;

import features.FeatureChecker;

public class BitmapPrefFragment extends StaticRListPrefFragment {

    /**
     * Visibility rule for the bitmap picker. It ignores the item it is given and compares the
     * BitmapMode that getEnum yields for "bitmap_mode".
     */
    private boolean isBitmapMode(AbstractSettingItem x) {
        return getEnum(BitmapMode.class, "bitmap_mode") == BitmapMode.BITMAP;
    }

    private boolean isVectorMode(AbstractSettingItem x) {
        return getEnum(BitmapMode.class, "bitmap_mode") == BitmapMode.VECTOR;
    }

    /**
     * Every key created in createItems starts with this prefix, including the keys handed to
     * addRotateItemsWithFlip.
     */
    @Nullable
    @Override
    protected String getKeyPrefix() {
        return "bitmap_";
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        // The visibility lambdas below call the private checks through this local, which refers to
        // this same fragment.
        BitmapPrefFragment that = this;

        List<AbstractSettingItem> items = new ArrayList<>();

        // Movie modules store their source under "bitmap_movie_uri" and never get the
        // "bitmap_mode" list, so the bitmap and vector rules are not attached on this branch.
        if (getModule() instanceof MovieModule) {
            items.add(new BitmapModePrefItem(this, "bitmap_movie_uri")
                    .setTitleRes(R.string.editor_settings_bmp_pick)
                    .setIcon(CommunityMaterial.Icon.cmd_panorama)
                    .setBitmapMode(BitmapMode.MOVIE)
            );
            items.add(new EnumListItem(this, "bitmap_movie_mode")
                    .setTitleRes(R.string.editor_settings_bmp_mode)
                    .setIcon(CommunityMaterial.Icon.cmd_camera_party_mode)
                    .setEnumClass(MovieMode.class)
            );

        } else {
            // This picker and the SVG picker below exclude each other. If bitmap_mode holds any
            // value other than BITMAP or VECTOR, neither of them is visible.
            items.add(new BitmapModePrefItem(this, "bitmap_bitmap")
                    .setTitleRes(R.string.editor_settings_bmp_pick)
                    .setIcon(CommunityMaterial.Icon.cmd_panorama)
                    .setBitmapMode(BitmapMode.BITMAP)
                    .setVisibilityRule((x) -> that.isBitmapMode(x))
            );
            items.add(new BitmapModePrefItem(this, "bitmap_svg")
                    .setTitleRes(R.string.editor_settings_bmp_svg)
                    .setIcon(CommunityMaterial.Icon.cmd_svg)
                    .setBitmapMode(BitmapMode.VECTOR)
                    .setVisibilityRule((x) -> that.isVectorMode(x))
            );
            items.add(new EnumListItem(this, "bitmap_mode")
                    .setTitleRes(R.string.editor_settings_bmp_mode)
                    .setIcon(CommunityMaterial.Icon.cmd_vector_point)
                    .setEnumClass(BitmapMode.class)
            );
        }

        items.add(new EnumListItem(this, "bitmap_scale_mode")
                .setTitleRes(R.string.editor_settings_bmp_sizing)
                .setIcon(CommunityMaterial.Icon.cmd_relative_scale)
                .setEnumClass(BitmapScaleMode.class)
        );
        // The value is limited to 1 to 9999 and defaults to 25. It is visible only while the
        // selected BitmapScaleMode reports hasWidth, and the height item below does the same with
        // hasHeight.
        items.add(new NumberItem(this, "bitmap_width")
                .setTitleRes(R.string.editor_settings_bmp_width)
                .setIcon(CommunityMaterial.Icon.cmd_move_resize_variant)
                .setMinValue(1)
                .setMaxValue(9999)
                .setDefaultValue(25)
                .setVisibilityRule((x) -> that.isWidthEnabled(x))
        );
        items.add(new NumberItem(this, "bitmap_height")
                .setTitleRes(R.string.editor_settings_bmp_height)
                .setIcon(CommunityMaterial.Icon.cmd_move_resize)
                .setMinValue(1)
                .setMaxValue(9999)
                .setDefaultValue(25)
                .setVisibilityRule((x) -> that.isHeightEnabled(x))
        );

        // Inserts the rotation items under these three keys at this point in the list, between the
        // size items and alpha, and passes the final flag through unchanged.
        addRotateItemsWithFlip(
                items, "bitmap_rmode", "bitmap_rotate", "bitmap_rradius", true);

        // Alpha is a 0 to 100 range. Dim and filter amount below use the same bounds.
        items.add(new RangeItem(this, "bitmap_alpha")
                .setTitleRes(R.string.editor_settings_bmp_alpha)
                .setIcon(CommunityMaterial.Icon.cmd_contrast_box)
                .setMinValue(0)
                .setMaxValue(100)
        );
        items.add(new EnumListItem(this, "bitmap_filter")
                .setTitleRes(R.string.editor_settings_bmp_filter)
                .setIcon(CommunityMaterial.Icon.cmd_filter)
                .setEnumClass(BitmapColorFilter.class)
        );
        // Shown only while the selected BitmapColorFilter reports hasAmount. The colour switch
        // below depends on hasColor in the same way, so a filter can enable either item, both or
        // neither.
        items.add(new RangeItem(this, "bitmap_filter_amount")
                .setTitleRes(R.string.editor_settings_bmp_filter_amount)
                .setIcon(CommunityMaterial.Icon.cmd_tune)
                .setMinValue(0)
                .setMaxValue(100)
                .setVisibilityRule((x) -> that.isAmountEnabled(x))
        );
        items.add(new SwitchPrefItem(this, "bitmap_filter_color")
                .setTitleRes(R.string.editor_settings_bmp_filter_color)
                .setIcon(CommunityMaterial.Icon.cmd_image_filter_black_white)
                .setVisibilityRule((x) -> that.isColorEnabled(x))
        );
        if (!(getModule() instanceof MovieModule)) {
            // Blur accepts 0 to 200 with a default of 5 and is never added for a movie module.
            items.add(new NumberItem(this, "bitmap_blur")
                    .setTitleRes(R.string.editor_settings_bmp_blur)
                    .setIcon(CommunityMaterial.Icon.cmd_blur)
                    .setMinValue(0)
                    .setMaxValue(200)
                    .setDefaultValue(5)
            );
        }
        items.add(new RangeItem(this, "bitmap_dim")
                .setTitleRes(R.string.editor_settings_bmp_dim)
                .setIcon(CommunityMaterial.Icon.cmd_lightbulb_outline)
                .setMinValue(0)
                .setMaxValue(100)
        );
        // Background removal is only offered when the feature is available and not for movies
        if (FeatureChecker.isEnabled(ImageFilters.Feature.REMOVE_BACKGROUND) && !(getModule() instanceof MovieModule) ) {
            items.add(new SimplePrefItem(this, "bitmap_rmbg")
                    .setTitleRes(R.string.editor_settings_bmp_rmbg)
                    .setIcon(CommunityMaterial.Icon.cmd_image_filter_frames)
            );
        }

        return items;
    }

    /**
     * Visibility check for the width item. It reads the BitmapScaleMode stored under
     * "bitmap_scale_mode" and ignores its argument; isHeightEnabled mirrors it.
     */
    private boolean isWidthEnabled(AbstractSettingItem x) {
        return getEnum(BitmapScaleMode.class, "bitmap_scale_mode").hasWidth();
    }

    private boolean isHeightEnabled(AbstractSettingItem x) {
        return getEnum(BitmapScaleMode.class, "bitmap_scale_mode").hasHeight();
    }

    /**
     * Visibility check for the filter amount item, based on the current "bitmap_filter" value;
     * isColorEnabled does the same for the colour switch.
     */
    private boolean isAmountEnabled(AbstractSettingItem x) {
        return getEnum(BitmapColorFilter.class, "bitmap_filter").hasAmount();
    }

    private boolean isColorEnabled(AbstractSettingItem x) {
        return getEnum(BitmapColorFilter.class, "bitmap_filter").hasColor();
    }
}
