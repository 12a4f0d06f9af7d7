/*
 * Builds the style section by setting its id, title, fragment name, icon and weight, then
 * supplying eight settings, each keyed by a preference name and configured by its setup block.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.ProgressAlign
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder

internal fun ModuleSectionBuilder.configureStyleSection() {
    id("style")
    title(R.string.editor_settings_style)
    fragment("ProgressStylePrefFragment")
    icon(R.drawable.ic_progress_style)
    // The weight is supplied as a function reference to WeightProvider.getWeight rather than as a
    // fixed number.
    weight(WeightProvider::getWeight)

    // The keys style_style and style_grow are the ones isGrowEnabled reads, so the visibility of
    // style_align depends on both of them.
    settings(listOf(
        ModuleSettingBuilder.moduleSetting("style_style", setup = ProgressStyleStyleSetting),
        ModuleSettingBuilder.moduleSetting("style_size", setup = ProgressStyleSizeSetting),
        ModuleSettingBuilder.moduleSetting("style_shape", setup = ProgressStyleShapeSetting),
        ModuleSettingBuilder.moduleSetting("style_width", setup = ProgressStyleWidthSetting),
        ModuleSettingBuilder.moduleSetting("style_height", setup = ProgressStyleHeightSetting),
        ModuleSettingBuilder.moduleSetting<Int>("style_grow", setup = { configureGrowSetting() }),
        ModuleSettingBuilder.moduleSetting<ProgressAlign>("style_align", setup = { configureAlignSetting() }),
        ModuleSettingBuilder.moduleSetting("style_rotate", setup = ProgressStyleRotateSetting)
    ))
}
