/*
 * Builds the background settings screen as a list of setting items, one per preference key, each
 * with a title resource and an icon. All items except the type selector get a visibility rule.
 * Each rule is a private predicate that reads the stored background_type through getEnum from the
 * base class, and two of them also read background_filter. Which rows apply therefore follows the
 * values already held by the module. A solid background shows the color switch, while an image
 * background shows the bitmap picker, scroll, filter, blur and dim rows.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.BitmapModePrefItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.editor.settings.items.RangeItem;
import org.lansaza.lib.editor.settings.items.SwitchPrefItem;
import org.lansaza.lib.options.BackgroundScroll;
import org.lansaza.lib.options.BackgroundType;
import org.lansaza.lib.options.BitmapColorFilter;

public class BackgroundPrefFragment extends StaticRListPrefFragment {

    /**
     * Returns a fixed prefix, and every key passed to the items below starts with it.
     */
    @Nullable
    @Override
    public String getKeyPrefix() {
        return "background_";
    }

    @Override
    protected List<AbstractSettingItem> createItems() {
        List<AbstractSettingItem> items = new ArrayList<>();

        // The type selector has no visibility rule, so it stays listed and its value drives the
        // rules of every other item. The cast restores the EnumListItem type after the shared
        // setters so that setEnumClass can be chained.
        items.add(((EnumListItem) new EnumListItem(this, "background_type")
                .setTitleRes(R.string.editor_settings_wallpaper_type)
                .setIcon(CommunityMaterial.Icon.cmd_image_broken))
                .setEnumClass(BackgroundType.class)
        );

        // Shown only while background_type is SOLID, the one case where no image is drawn.
        items.add(((SwitchPrefItem) new SwitchPrefItem(this, "background_color")
                .setTitleRes(R.string.editor_settings_wallpaper_color)
                .setIcon(CommunityMaterial.Icon.cmd_brush))
                .setVisibilityRule(item -> isSolidBackground(item))
        );

        // Shown only while background_type is IMAGE, like every row below it.
        items.add(((BitmapModePrefItem) new BitmapModePrefItem(this, "background_bitmap")
                .setTitleRes(R.string.editor_settings_wallpaper_bitmap_pick)
                .setIcon(CommunityMaterial.Icon.cmd_panorama))
                .setVisibilityRule(item -> isImageBackground(item))
        );

        items.add(((EnumListItem) new EnumListItem(this, "background_scroll")
                .setTitleRes(R.string.editor_settings_wallpaper_scroll)
                .setIcon(CommunityMaterial.Icon.cmd_move_resize))
                .setEnumClass(BackgroundScroll.class)
                .setVisibilityRule(item -> isScrollEnabled(item))
        );

        items.add(((EnumListItem) new EnumListItem(this, "background_filter")
                .setTitleRes(R.string.editor_settings_bmp_filter)
                .setIcon(CommunityMaterial.Icon.cmd_filter))
                .setEnumClass(BitmapColorFilter.class)
                .setVisibilityRule(item -> isFilterEnabled(item))
        );

        // Slider bounded from 0 to 100. It appears only when the type is IMAGE and the filter
        // chosen under background_filter reports hasAmount().
        items.add(new RangeItem(this, "background_filter_amount")
                .setTitleRes(R.string.editor_settings_bmp_filter_amount)
                .setIcon(CommunityMaterial.Icon.cmd_tune)
                .setMinValue(0)
                .setMaxValue(100)
                .setVisibilityRule(item -> isFilterAmountEnabled(item))
        );

        // Appears only when the type is IMAGE and the chosen filter reports hasColor().
        items.add(((SwitchPrefItem) new SwitchPrefItem(this, "background_filter_color")
                .setTitleRes(R.string.editor_settings_bmp_filter_color)
                .setIcon(CommunityMaterial.Icon.cmd_image_filter_black_white))
                .setVisibilityRule(item -> isFilterColorEnabled(item))
        );

        // Blur is a number entry from 0 to 200 with a default of 5, whereas the two sliders here
        // set no default.
        items.add(new NumberItem(this, "background_blur")
                .setTitleRes(R.string.editor_settings_bmp_blur)
                .setIcon(CommunityMaterial.Icon.cmd_blur)
                .setMinValue(0)
                .setMaxValue(200)
                .setDefaultValue(5)
                .setVisibilityRule(item -> isBlurEnabled(item))
        );

        // Dim uses the same 0 to 100 slider bounds as the filter amount.
        items.add(new RangeItem(this, "background_dim")
                .setTitleRes(R.string.editor_settings_bmp_dim)
                .setIcon(CommunityMaterial.Icon.cmd_lightbulb_outline)
                .setMinValue(0)
                .setMaxValue(100)
                .setVisibilityRule(item -> isDimEnabled(item))
        );
        return items;
    }

    /**
     * Each predicate ignores its item argument and reads the stored enum again on every call, so
     * its answer reflects the module's current values rather than anything captured when the list
     * was built.
     */
    private boolean isSolidBackground(AbstractSettingItem item) {
        return getEnum(BackgroundType.class, "background_type") == BackgroundType.SOLID;
    }

    private boolean isImageBackground(AbstractSettingItem item) {
        return getEnum(BackgroundType.class, "background_type") == BackgroundType.IMAGE;
    }

    /**
     * Scroll, filter, blur and dim use the same IMAGE test as the bitmap picker.
     */
    private boolean isScrollEnabled(AbstractSettingItem item) {
        return getEnum(BackgroundType.class, "background_type") == BackgroundType.IMAGE;
    }

    private boolean isFilterEnabled(AbstractSettingItem item) {
        return getEnum(BackgroundType.class, "background_type") == BackgroundType.IMAGE;
    }

    /**
     * The && short-circuits, so when the type is not IMAGE the filter enum is never read. For
     * example, type IMAGE with a filter whose hasAmount() is false hides the amount slider.
     */
    private boolean isFilterAmountEnabled(AbstractSettingItem item) {
        return getEnum(BackgroundType.class, "background_type") == BackgroundType.IMAGE
                && getEnum(BitmapColorFilter.class, "background_filter").hasAmount();
    }

    /**
     * Same two-step test as the amount slider, but it checks hasColor() on the selected filter.
     */
    private boolean isFilterColorEnabled(AbstractSettingItem item) {
        return getEnum(BackgroundType.class, "background_type") == BackgroundType.IMAGE
                && getEnum(BitmapColorFilter.class, "background_filter").hasColor();
    }

    private boolean isBlurEnabled(AbstractSettingItem item) {
        return getEnum(BackgroundType.class, "background_type") == BackgroundType.IMAGE;
    }

    private boolean isDimEnabled(AbstractSettingItem item) {
        return getEnum(BackgroundType.class, "background_type") == BackgroundType.IMAGE;
    }

}
