/*
 * Builds the list of effect settings for the module being edited: a mask choice, gradient fill
 * settings, bitmap filter, blur and dim settings, and shadow settings, all stored under keys that
 * start with the prefix returned by getKeyPrefix. Each item carries a visibility rule that calls
 * one of the private predicates. Each predicate reads the current enum choices back through
 * getEnum, so the mask, gradient, bitmap filter, shadow and tile-mode choices decide which of the
 * other items appear. The mask choice gates the most: gradient items need no mask or an unmasked
 * one, shadow items need an unmasked one, and the bitmap filter and dim items appear for a
 * background mask or a bitmap gradient.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.Nullable;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import java.util.ArrayList;
import java.util.List;

import org.lansaza.lib.KAppUtils;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.items.AbstractSettingItem;
import org.lansaza.lib.editor.settings.items.BitmapModePrefItem;
import org.lansaza.lib.editor.settings.items.EnumListItem;
import org.lansaza.lib.editor.settings.items.NumberItem;
import org.lansaza.lib.editor.settings.items.RangeItem;
import org.lansaza.lib.editor.settings.items.SwitchPrefItem;
import org.lansaza.lib.options.BitmapColorFilter;
import org.lansaza.lib.options.BitmapTileMode;
import org.lansaza.lib.options.Gradient;
import org.lansaza.lib.options.MaskFilter;
import org.lansaza.lib.options.Shadow;
import org.lansaza.lib.render.ShapeModule;
import org.lansaza.lib.render.StackLayerModule;

public class FxPrefFragment extends StaticRListPrefFragment {

    @Override
    protected List<AbstractSettingItem> createItems() {
        FxPrefFragment fragment = this;
        List<AbstractSettingItem> items = new ArrayList();
        // Each toggleOrdinal pairs a MaskFilter constant with a condition that is evaluated once,
        // when the list is built, not on each visibility check. BACKGROUND and BLURRED get true at
        // the root or outside a layer. CLIP_ALL and CLIP_NEXT get true only for a ShapeModule.
        items.add(new EnumListItem(fragment, "fx_mask").setTitleRes(R.string.editor_settings_fx_mask).setIcon(CommunityMaterial.Icon.cmd_image_filter_frames).setEnumClass(MaskFilter.class)
                .toggleOrdinal(MaskFilter.BACKGROUND, isRootModule() || !isInsideLayer())
                .toggleOrdinal(MaskFilter.BLURRED, isRootModule() || !isInsideLayer())
                .toggleOrdinal(MaskFilter.CLIP_ALL, getModule() instanceof ShapeModule)
                .toggleOrdinal(MaskFilter.CLIP_NEXT, getModule() instanceof ShapeModule)
                .setVisibilityRule(item -> isMaskItemVisible(item)));

        // Offered only while fx_mask is exactly NONE, so choosing any mask hides the gradient
        // picker together with the gradient color switch.
        items.add(new EnumListItem(fragment, "fx_gradient").setTitleRes(R.string.editor_settings_fx_gradient).setIcon(CommunityMaterial.Icon.cmd_blur_linear).setEnumClass(Gradient.class)
                .setVisibilityRule(item -> isGradientItemVisible(item)));

        items.add(new SwitchPrefItem(fragment, "fx_gradient_color").setTitleRes(R.string.editor_settings_fx_gradient_color)
                .setVisibilityRule(item -> isGradientColorVisible(item)));

        // Width starts at 1, while the offset and center ranges below start at 0.
        items.add(new RangeItem(fragment, "fx_gradient_width").setTitleRes(R.string.editor_settings_fx_gradient_width).setIcon(CommunityMaterial.Icon.cmd_drag).setMinValue(1).setMaxValue(100)
                .setVisibilityRule(item -> isGradientWidthVisible(item)));

        items.add(new RangeItem(fragment, "fx_gradient_offset").setTitleRes(R.string.editor_settings_fx_gradient_offset).setIcon(CommunityMaterial.Icon.cmd_drag).setMinValue(0).setMaxValue(100)
                .setVisibilityRule(item -> isGradientOffsetVisible(item)));

        items.add(new RangeItem(fragment, "fx_gradient_offset_x").setTitleRes(R.string.editor_settings_fx_gradient_center_x).setIcon(CommunityMaterial.Icon.cmd_format_horizontal_align_center).setMinValue(0).setMaxValue(100)
                .setVisibilityRule(item -> isGradientCenterXVisible(item)));

        items.add(new RangeItem(fragment, "fx_gradient_offset_y").setTitleRes(R.string.editor_settings_fx_gradient_center_y).setIcon(CommunityMaterial.Icon.cmd_format_vertical_align_center).setMinValue(0).setMaxValue(100)
                .setVisibilityRule(item -> isGradientCenterYVisible(item)));

        items.add(new BitmapModePrefItem(fragment, "fx_gradient_bitmap").setTitleRes(R.string.editor_settings_wallpaper_bitmap_pick).setIcon(CommunityMaterial.Icon.cmd_file_image)
                .setVisibilityRule(item -> isGradientBitmapVisible(item)));

        items.add(new EnumListItem(fragment, "fx_gradient_bitmap_mode").setTitleRes(R.string.editor_settings_fx_gradient_bitmap_mode).setIcon(CommunityMaterial.Icon.cmd_repeat).setEnumClass(BitmapTileMode.class)
                .setVisibilityRule(item -> isGradientBitmapModeVisible(item)));

        // No bounds are set on this range, so it keeps the RangeItem defaults. It only shows for a
        // BITMAP gradient whose tile mode reports hasWidth.
        items.add(new RangeItem(fragment, "fx_gradient_bitmap_width").setTitleRes(R.string.editor_settings_fx_gradient_width).setIcon(CommunityMaterial.Icon.cmd_drag)
                .setVisibilityRule(item -> isGradientBitmapWidthVisible(item)));

        items.add(new EnumListItem(fragment, "fx_bitmap_filter").setTitleRes(R.string.editor_settings_bmp_filter).setIcon(CommunityMaterial.Icon.cmd_filter).setEnumClass(BitmapColorFilter.class)
                .setVisibilityRule(item -> isBitmapFilterVisible(item)));

        items.add(new RangeItem(fragment, "fx_bitmap_filter_amount").setTitleRes(R.string.editor_settings_bmp_filter_amount).setIcon(CommunityMaterial.Icon.cmd_format_color_fill).setMinValue(0).setMaxValue(100)
                .setVisibilityRule(item -> isBitmapFilterAmountVisible(item)));

        items.add(new SwitchPrefItem(fragment, "fx_bitmap_filter_color").setTitleRes(R.string.editor_settings_bmp_filter_color).setIcon(CommunityMaterial.Icon.cmd_invert_colors)
                .setVisibilityRule(item -> isBitmapFilterColorVisible(item)));

        // A NumberItem rather than a range, allowing 0 to 200 and starting at 5. It shows when the
        // mask has blur or the gradient is a bitmap.
        items.add(new NumberItem(fragment, "fx_bitmap_blur").setTitleRes(R.string.editor_settings_bmp_blur).setIcon(CommunityMaterial.Icon.cmd_blur).setMinValue(0).setMaxValue(200).setDefaultValue(5)
                .setVisibilityRule(item -> isBitmapBlurVisible(item)));

        items.add(new RangeItem(fragment, "fx_bitmap_dim").setTitleRes(R.string.editor_settings_bmp_dim).setIcon(CommunityMaterial.Icon.cmd_brightness_6).setMinValue(0).setMaxValue(100)
                .setVisibilityRule(item -> isBitmapDimVisible(item)));

        // The shadow choice itself is gated by module position and environment. The four shadow
        // items after it also need a shadow other than NONE.
        items.add(new EnumListItem(fragment, "fx_shadow").setTitleRes(R.string.editor_settings_fx_shadow).setIcon(CommunityMaterial.Icon.cmd_map).setEnumClass(Shadow.class)
                .setVisibilityRule(item -> isShadowItemVisible(item)));

        items.add(new RangeItem(fragment, "fx_shadow_blur").setTitleRes(R.string.editor_settings_fx_shadow_blur).setIcon(CommunityMaterial.Icon.cmd_blur).setMinValue(1).setMaxValue(200)
                .setVisibilityRule(item -> isShadowBlurVisible(item)));

        // Direction runs 0 to 359 and distance 0 to 120. Both, like blur and color, hide again
        // when the shadow is NONE or the mask reports isMasked.
        items.add(new RangeItem(fragment, "fx_shadow_direction").setTitleRes(R.string.editor_settings_fx_shadow_direction).setIcon(CommunityMaterial.Icon.cmd_rotate_left).setMinValue(0).setMaxValue(359)
                .setVisibilityRule(item -> isShadowDirectionVisible(item)));

        items.add(new RangeItem(fragment, "fx_shadow_distance").setTitleRes(R.string.editor_settings_fx_shadow_distance).setIcon(CommunityMaterial.Icon.cmd_altimeter).setMinValue(0).setMaxValue(120)
                .setVisibilityRule(item -> isShadowDistanceVisible(item)));

        items.add(new SwitchPrefItem(fragment, "fx_shadow_color").setTitleRes(R.string.editor_settings_fx_shadow_color)
                .setVisibilityRule(item -> isShadowColorVisible(item)));

        return items;
    }

    /**
     * At the root module the mask choice is always offered. Below the root, only a ShapeModule
     * whose direct parent is not a StackLayerModule gets one, so non-shape modules and shapes
     * inside a stack layer have no mask setting.
     */
    private boolean isMaskItemVisible(AbstractSettingItem item) {
        if (isRootModule()) {
            return true;
        }
        return getModule() instanceof ShapeModule && !(getModule().getParent() instanceof StackLayerModule);
    }

    private boolean isGradientItemVisible(AbstractSettingItem item) {
        return getEnum(MaskFilter.class, "fx_mask") == MaskFilter.NONE;
    }

    /**
     * Bitmap processing applies in two cases, a bitmap gradient or a background mask. The same
     * pair gates amount, color and dim, while isBitmapBlurVisible uses hasBlur in place of
     * isBgMask.
     */
    private boolean isBitmapFilterVisible(AbstractSettingItem item) {
        return getEnum(Gradient.class, "fx_gradient").isBitmap()
                || getEnum(MaskFilter.class, "fx_mask").isBgMask();
    }

    /**
     * Adds a third condition to the isBitmapFilterVisible pair: the chosen BitmapColorFilter must
     * report hasAmount, so a filter without an amount never shows the slider, even with a bitmap
     * source.
     */
    private boolean isBitmapFilterAmountVisible(AbstractSettingItem item) {
        return (getEnum(MaskFilter.class, "fx_mask").isBgMask()
                || getEnum(Gradient.class, "fx_gradient").isBitmap())
                && getEnum(BitmapColorFilter.class, "fx_bitmap_filter").hasAmount();
    }

    private boolean isBitmapFilterColorVisible(AbstractSettingItem item) {
        return (getEnum(MaskFilter.class, "fx_mask").isBgMask()
                || getEnum(Gradient.class, "fx_gradient").isBitmap())
                && getEnum(BitmapColorFilter.class, "fx_bitmap_filter").hasColor();
    }

    private boolean isBitmapBlurVisible(AbstractSettingItem item) {
        return getEnum(MaskFilter.class, "fx_mask").hasBlur()
                || getEnum(Gradient.class, "fx_gradient").isBitmap();
    }

    private boolean isBitmapDimVisible(AbstractSettingItem item) {
        return getEnum(Gradient.class, "fx_gradient").isBitmap()
                || getEnum(MaskFilter.class, "fx_mask").isBgMask();
    }

    /**
     * Below the root the shadow choice is always a candidate; at the root it needs the environment
     * type to report hasUniqueBitmap. In both cases, a mask whose isMasked is true hides it.
     */
    private boolean isShadowItemVisible(AbstractSettingItem item) {
        return (!isRootModule() || KAppUtils.getEnvType().hasUniqueBitmap())
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    /**
     * These four predicates share one condition, so a change to when shadow details show has to be
     * made in all of them.
     */
    private boolean isShadowBlurVisible(AbstractSettingItem item) {
        return getEnum(Shadow.class, "fx_shadow") != Shadow.NONE
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    private boolean isShadowDirectionVisible(AbstractSettingItem item) {
        return getEnum(Shadow.class, "fx_shadow") != Shadow.NONE
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    private boolean isShadowDistanceVisible(AbstractSettingItem item) {
        return getEnum(Shadow.class, "fx_shadow") != Shadow.NONE
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    private boolean isShadowColorVisible(AbstractSettingItem item) {
        return getEnum(Shadow.class, "fx_shadow") != Shadow.NONE
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    /**
     * Unlike the width, offset and center predicates, which accept any mask that is not isMasked,
     * the color switch requires fx_mask to be exactly NONE, matching the gradient picker.
     */
    private boolean isGradientColorVisible(AbstractSettingItem item) {
        return getEnum(MaskFilter.class, "fx_mask") == MaskFilter.NONE
                && getEnum(Gradient.class, "fx_gradient").hasColor();
    }

    private boolean isGradientWidthVisible(AbstractSettingItem item) {
        return getEnum(Gradient.class, "fx_gradient").hasWidth()
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    private boolean isGradientOffsetVisible(AbstractSettingItem item) {
        return getEnum(Gradient.class, "fx_gradient").hasOffset()
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    /**
     * Center X and Y share one condition: hasCenter on the chosen gradient.
     */
    private boolean isGradientCenterXVisible(AbstractSettingItem item) {
        return getEnum(Gradient.class, "fx_gradient").hasCenter()
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    private boolean isGradientCenterYVisible(AbstractSettingItem item) {
        return getEnum(Gradient.class, "fx_gradient").hasCenter()
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    /**
     * Compares against the BITMAP constant itself rather than calling isBitmap as the filter
     * predicates do. The tile-mode predicate below uses the same test.
     */
    private boolean isGradientBitmapVisible(AbstractSettingItem item) {
        return getEnum(Gradient.class, "fx_gradient") == Gradient.BITMAP
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    private boolean isGradientBitmapModeVisible(AbstractSettingItem item) {
        return getEnum(Gradient.class, "fx_gradient") == Gradient.BITMAP
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    /**
     * Three-level dependency: the gradient must be BITMAP, the fx_gradient_bitmap_mode tile mode
     * must report hasWidth, and the mask must not be isMasked. For example, with a BITMAP gradient
     * and a tile mode whose hasWidth is false, the width slider stays hidden.
     */
    private boolean isGradientBitmapWidthVisible(AbstractSettingItem item) {
        return getEnum(Gradient.class, "fx_gradient") == Gradient.BITMAP
                && getEnum(BitmapTileMode.class, "fx_gradient_bitmap_mode").hasWidth()
                && !getEnum(MaskFilter.class, "fx_mask").isMasked();
    }

    /**
     * Every key created in createItems starts with this prefix.
     */
    @Override
    @Nullable
    public String getKeyPrefix() {
        return "fx_";
    }
}
