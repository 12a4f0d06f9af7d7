/*
 * These are shared setup blocks for bitmap settings; a section, or a background block, applies
 * them with its own key. Some are shown only for certain stored options, read through
 * ModuleSettingContext, and the blur block is left out of movie modules.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.options.BitmapScaleMode
import org.lansaza.lib.render.MovieModule
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * The movie source and its play mode exist only on movie modules.
 */
internal val movieModeFilter: (RenderModule) -> Boolean = { it is MovieModule }

/**
 * Same range as the width, shown when the scale mode uses a height.
 */
internal val bitmapHeightConfig: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_bmp_height)
    defaultValue(100)
    icon(R.drawable.ic_scale)
    validator { _, value -> value in 1..9998 }
    span(5)
    visibleWhen { it.get(BitmapScaleMode::class.java, "bitmap_scale_mode").hasHeight() }
}

/**
 * Range checking is left to PercentValidator.isValidPercent.
 */
internal val bitmapAlphaConfig: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.PROGRESS)
    title(R.string.editor_settings_bmp_alpha)
    defaultValue(100)
    icon(R.drawable.ic_opacity)
    validator(PercentValidator::isValidPercent)
}

/**
 * Shown always; the amount and colour blocks below read the filter stored under "bitmap_filter".
 */
internal val bitmapFilterConfig: ModuleSettingBuilder<BitmapColorFilter>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_bmp_filter)
    defaultValue(BitmapColorFilter.NONE)
    icon(R.drawable.ic_filter)
}

/**
 * Shown only when the stored filter says it has an amount.
 */
internal val bitmapFilterAmountConfig: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.PROGRESS)
    title(R.string.editor_settings_bmp_filter_amount)
    defaultValue(0)
    icon(R.drawable.ic_amount)
    validator(PercentValidator::isValidPercent)
    visibleWhen { it.get(BitmapColorFilter::class.java, "bitmap_filter").hasAmount() }
}

/**
 * Stored as a text colour and shown only when the stored filter says it has a colour.
 */
internal val bitmapFilterColorConfig: ModuleSettingBuilder<String>.() -> Unit = {
    type(ModuleSettingType.COLOR)
    title(R.string.editor_settings_bmp_filter_color)
    defaultValue("#FFFF0000")
    icon(R.drawable.ic_filter_color)
    visibleWhen { it.get(BitmapColorFilter::class.java, "bitmap_filter").hasColor() }
}

/**
 * Movies are not blurred. The filter, blur and dim settings of backgrounds and effects start from
 * these, with their own visibility.
 */
internal val bitmapBlurConfig: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_bmp_blur)
    defaultValue(0)
    icon(R.drawable.ic_blur)
    validator { _, value -> value in 0..200 }
    step(5)
    availableWhen { it !is MovieModule }
}

/**
 * Defaults to 0, with the range left to PercentValidator.isValidPercent.
 */
internal val bitmapDimConfig: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.PROGRESS)
    title(R.string.editor_settings_bmp_dim)
    defaultValue(0)
    icon(R.drawable.ic_dim)
    validator(PercentValidator::isValidPercent)
}
