/*
 * Defines the paint and fx sections of a paint module's editor. Each setting is built from a key
 * and either an inline builder block or a shared configurer. Many settings carry a visibleWhen
 * predicate that reads other keys through ModuleSettingContext.get, so one choice such as
 * paint_style, fx_mask or fx_gradient decides which later settings show. Those predicates rely on
 * the keys they read matching the keys declared in these lists.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.options.BitmapTileMode
import org.lansaza.lib.options.Gradient
import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.options.PaintMode
import org.lansaza.lib.options.PaintStyle
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder.Companion.moduleSection
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder.Companion.moduleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingContext
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * How a paint module fills what it draws. The colour depends on the preset style, so it is
 * always written.
 */
internal val paintModuleSection: ModuleSection = moduleSection {
    id("paint")
    title(R.string.editor_settings_paint)
    fragment("PaintPrefFragment")
    icon(R.drawable.ic_color)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting<PaintStyle>("paint_style") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_paint_style)
            defaultValue(PaintStyle.FILL)
            icon(R.drawable.ic_color)
        },
        moduleSetting<String>("paint_color") {
            type(ModuleSettingType.COLOR)
            title(R.string.editor_settings_paint_color)
            // valueProvider takes the place of defaultValue here and reads defaultModuleTextColor
            // from the context's presetStyle.
            valueProvider { it.presetStyle.defaultModuleTextColor }
            icon(R.drawable.ic_color)
        },
        moduleSetting<Int>("paint_stroke") {
            type(ModuleSettingType.PROGRESS)
            title(R.string.editor_settings_paint_stroke)
            defaultValue(10)
            icon(R.drawable.ic_width)
            // Width accepts 1 to 360, so 0 and 361 both fail the validator. It is shown only when
            // paint_style equals STROKE, so the default FILL hides it.
            validator { _, value -> value in 1..360 }
            visibleWhen { it.get(PaintStyle::class.java, "paint_style") == PaintStyle.STROKE }
        },
        moduleSetting<PaintMode>("paint_mode") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_paint_mode)
            defaultValue(PaintMode.NORMAL)
            icon(R.drawable.ic_filter)
        }
    ))
}

/**
 * The bitmap filter, amount, colour and dim apply to a bitmap gradient or a background mask.
 */
private val hasBitmapGradient: (ModuleSettingContext) -> Boolean = {
    it.get(Gradient::class.java, "fx_gradient") == Gradient.BITMAP && !it.get(MaskFilter::class.java, "fx_mask").isMasked
}

/**
 * Mask, gradient and shadow of a paint module.
 */
internal val fxModuleSection: ModuleSection = moduleSection {
    id("fx")
    title(R.string.editor_settings_fx)
    fragment("FxPrefFragment")
    icon(R.drawable.ic_texture)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting("fx_mask", FxMaskSetting),
        moduleSetting("fx_gradient", FxGradientSetting),
        moduleSetting("fx_gradient_color", FxGradientColorSetting),
        moduleSetting("fx_gradient_width", FxGradientWidthSetting),
        moduleSetting("fx_gradient_offset", FxGradientOffsetSetting),
        moduleSetting("fx_gradient_offset_x", FxGradientCenterXSetting),
        moduleSetting("fx_gradient_offset_y", FxGradientCenterYSetting),
        moduleSetting<String>("fx_gradient_bitmap") {
            type(ModuleSettingType.URI_BITMAP)
            title(R.string.editor_settings_wallpaper_bitmap_pick)
            defaultValue("")
            icon(R.drawable.ic_image)
            // True only when fx_gradient is BITMAP and the fx_mask value is not masked, so
            // choosing a mask hides the bitmap picker even when the gradient is a bitmap.
            visibleWhen(hasBitmapGradient)
        },
        moduleSetting<BitmapTileMode>("fx_gradient_bitmap_mode") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_fx_gradient_bitmap_mode)
            defaultValue(BitmapTileMode.CLAMP)
            icon(R.drawable.ic_tiling)
            visibleWhen(hasBitmapGradient)
        },
        moduleSetting<Int>("fx_gradient_bitmap_width") {
            type(ModuleSettingType.PROGRESS)
            title(R.string.editor_settings_fx_gradient_width)
            defaultValue(100)
            icon(R.drawable.ic_width)
            validator(PercentValidator::isValidPercent)
            // Needs both the bitmap-gradient condition and a tile mode whose hasWidth is true;
            // with the default CLAMP, it shows only if CLAMP reports a width.
            visibleWhen { hasBitmapGradient(it) && it.get(BitmapTileMode::class.java, "fx_gradient_bitmap_mode").hasWidth() }
        },
        moduleSetting<BitmapColorFilter>("fx_bitmap_filter") {
            bitmapFilterConfig()
            // Uses BitmapMaskCondition instead of hasBitmapGradient, so the filter, its amount and
            // its colour follow a different rule from the picker, tile mode and width above.
            visibleWhen(BitmapMaskCondition::isBitmapOrBgMask)
        },
        moduleSetting<Int>("fx_bitmap_filter_amount") {
            bitmapFilterAmountConfig()
            visibleWhen {
                // The amount shows only when the mask condition holds and the chosen filter has an
                // amount; the colour setting below has the same shape with hasColor.
                BitmapMaskCondition.isBitmapOrBgMask(it) && it.get(BitmapColorFilter::class.java, "fx_bitmap_filter").hasAmount()
            }
        },
        moduleSetting<String>("fx_bitmap_filter_color") {
            bitmapFilterColorConfig()
            visibleWhen {
                BitmapMaskCondition.isBitmapOrBgMask(it) && it.get(BitmapColorFilter::class.java, "fx_bitmap_filter").hasColor()
            }
        },
        moduleSetting<Int>("fx_bitmap_blur") {
            bitmapBlurConfig()
            visibleWhen {
                // Blur uses a third rule: it shows when the mask has blur or the gradient is a
                // bitmap, with no check on whether a mask is set, unlike hasBitmapGradient.
                it.get(MaskFilter::class.java, "fx_mask").hasBlur() || it.get(Gradient::class.java, "fx_gradient").isBitmap
            }
        },
        moduleSetting("fx_bitmap_dim", DimSetting::configureSetting),
        moduleSetting("fx_shadow", ShadowTypeSetting::configureSetting),
        moduleSetting("fx_shadow_blur", ShadowBlurSetting::configureSetting),
        moduleSetting("fx_shadow_direction", ShadowDirectionSetting::configureSetting),
        moduleSetting("fx_shadow_distance", ShadowDistanceSetting::configureSetting),
        moduleSetting("fx_shadow_color", ShadowColorSetting::configureSetting)
    ))
}
