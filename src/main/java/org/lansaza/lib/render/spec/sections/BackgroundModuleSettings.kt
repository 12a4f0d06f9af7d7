/*
 * These are setup blocks for background settings; each becomes a setting when it is passed to
 * moduleSetting with a key. Their visibility rules read the option stored under "background_type"
 * through ModuleSettingContext. The image-only settings share one rule and start from the shared
 * bitmap blocks.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.BackgroundScroll
import org.lansaza.lib.options.BackgroundType
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingContext
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * The bitmap, scroll, filter, blur and dim settings apply to an image background only.
 */
private val isImageBackground: (ModuleSettingContext) -> Boolean =
    { it.get(BackgroundType::class.java, "background_type") == BackgroundType.IMAGE }

/**
 * The visibility rules here read "background_type". When nothing is stored under it,
 * ModuleSettingContext gives the enum's first constant, not this SOLID default.
 */
internal val BackgroundTypeSetting: ModuleSettingBuilder<BackgroundType>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_wallpaper_type)
    defaultValue(BackgroundType.SOLID)
    icon(R.drawable.ic_background)
}

/**
 * The colour depends on the preset style, so it is always written.
 */
internal val BackgroundColorSetting: ModuleSettingBuilder<String>.() -> Unit = {
    type(ModuleSettingType.COLOR)
    title(R.string.editor_settings_wallpaper_color)
    valueProvider { it.presetStyle.defaultBgColor }
    icon(R.drawable.ic_color)
    visibleWhen { it.get(BackgroundType::class.java, "background_type") == BackgroundType.SOLID }
}

/**
 * Shown only while the stored type is IMAGE.
 */
internal val BackgroundBitmapSetting: ModuleSettingBuilder<String>.() -> Unit = {
    type(ModuleSettingType.URI_BITMAP)
    title(R.string.editor_settings_wallpaper_bitmap_pick)
    defaultValue("")
    icon(R.drawable.ic_image)
    visibleWhen(isImageBackground)
}

/**
 * Same IMAGE rule as the bitmap.
 */
internal val BackgroundScrollSetting: ModuleSettingBuilder<BackgroundScroll>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_wallpaper_scroll)
    defaultValue(BackgroundScroll.NONE)
    icon(R.drawable.ic_background)
    visibleWhen(isImageBackground)
}

/**
 * Reuses the shared bitmap filter block, then adds the IMAGE rule.
 */
internal val BackgroundFilterSetting: ModuleSettingBuilder<BitmapColorFilter>.() -> Unit = {
    bitmapFilterConfig()
    visibleWhen(isImageBackground)
}

/**
 * The shared blur block leaves movie modules without this setting, so background blur follows that
 * rule too.
 */
internal val BackgroundBlurSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    bitmapBlurConfig()
    visibleWhen(isImageBackground)
}

/**
 * Takes the dim range rules from the shared block, with the same IMAGE rule as the others.
 */
internal val BackgroundDimSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    bitmapDimConfig()
    visibleWhen(isImageBackground)
}
