/*
 * Defines the two sections of a series module: what values it lists and how it lays them out. The
 * first section's custom settings all test series_series against CUSTOM, so the default H12 hides
 * the formula, current and count settings. The style section gates size and spacing on its spacing
 * mode. Shared blocks supply the text filter, font family and rotation settings, and each rotation
 * helper takes the mode key and the key it stores under.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.GrowMode
import org.lansaza.lib.options.ProgressStyle
import org.lansaza.lib.options.SeriesMode
import org.lansaza.lib.options.SeriesSpacingMode
import org.lansaza.lib.options.TextAlign
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder.Companion.moduleSection
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder.Companion.moduleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * The values a series module lists; a custom series names them with formulas.
 */
internal val seriesModuleSection: ModuleSection = moduleSection {
    id("series")
    title(R.string.editor_settings_series)
    fragment("SeriesPrefFragment")
    icon(R.drawable.ic_text)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting<SeriesMode>("series_series") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_series_mode)
            defaultValue(SeriesMode.H12)
            icon(R.drawable.ic_text)
        },
        moduleSetting<String>("series_formula") {
            type(ModuleSettingType.TEXT_FORMULA)
            title(R.string.editor_settings_series_formula)
            defaultValue("")
            icon(R.drawable.ic_text)
            // An equality test, so only CUSTOM shows the formula; the current-value and count
            // settings below repeat the same test.
            visibleWhen { it.get(SeriesMode::class.java, "series_series") == SeriesMode.CUSTOM }
        },
        moduleSetting<String>("series_current") {
            type(ModuleSettingType.TEXT_FORMULA)
            title(R.string.editor_settings_series_current)
            defaultValue("")
            icon(R.drawable.ic_text)
            visibleWhen { it.get(SeriesMode::class.java, "series_series") == SeriesMode.CUSTOM }
        },
        moduleSetting<Int>("series_count") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_series_count)
            defaultValue(10)
            icon(R.drawable.ic_text)
            // Count accepts 5 to 100: the values 5 and 100 pass, while 4 and 101 fail.
            validator { _, value -> value in 5..100 }
            visibleWhen { it.get(SeriesMode::class.java, "series_series") == SeriesMode.CUSTOM }
        },
        moduleSetting("series_filter", TextFilterConfig),
        rotationModeSetting("series_rotate_mode"),
        rotationOffsetSetting("series_rotate_mode", "series_rotate_offset"),
        rotationRadiusSetting("series_rotate_mode", "series_rotate_radius")
    ))
}

/**
 * How a series module sets its values out: spacing, text size and font, growth and rotation.
 */
internal val seriesStyleSection: ModuleSection = moduleSection {
    id("style")
    title(R.string.editor_settings_style)
    fragment("SeriesStylePrefFragment")
    icon(R.drawable.ic_progress_style)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting<ProgressStyle>("style_style") {
            // ProgressStyleGrowVisibility reads its style from this same key, style_style.
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_style)
            defaultValue(ProgressStyle.FLAT)
            icon(R.drawable.ic_progress_style)
        },
        moduleSetting<SeriesSpacingMode>("style_mode") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_spacing_mode)
            // FIXED is the starting spacing mode; size and spacing below each show only when that
            // mode reports hasSize or hasSpacing.
            defaultValue(SeriesSpacingMode.FIXED)
            icon(R.drawable.ic_text)
        },
        moduleSetting<Int>("style_size") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_size)
            defaultValue(20)
            icon(R.drawable.ic_width)
            // Size accepts 1 to 2000, the same range as the text size further down.
            validator { _, value -> value in 1..2000 }
            visibleWhen { it.get(SeriesSpacingMode::class.java, "style_mode").hasSize() }
        },
        moduleSetting<Int>("style_spacing") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_spacing)
            // Spacing has no validator, unlike size and text size.
            defaultValue(0)
            icon(R.drawable.ic_text)
            visibleWhen { it.get(SeriesSpacingMode::class.java, "style_mode").hasSpacing() }
        },
        moduleSetting<Int>("style_tsize") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_series_tsize)
            defaultValue(20)
            icon(R.drawable.ic_text_size)
            validator { _, value -> value in 1..2000 }
        },
        moduleSetting("style_tfamily", TextFamilyConfig),
        moduleSetting<TextAlign>("style_align") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_font_align)
            // Alignment, grow mode and grow have no visibility gate, so they show for every
            // spacing mode.
            defaultValue(TextAlign.LEFT)
            icon(R.drawable.ic_align)
        },
        moduleSetting<GrowMode>("style_gmode") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_grow_mode)
            defaultValue(GrowMode.CURRENT)
            icon(R.drawable.ic_progress_grow)
        },
        moduleSetting<Int>("style_grow") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_grow)
            // Grow defaults to 0 and has neither a validator nor a gate in this section.
            defaultValue(0)
            icon(R.drawable.ic_progress_grow)
        },
        moduleSetting<Int>("style_rotate") {
            type(ModuleSettingType.PROGRESS)
            title(R.string.editor_settings_rotate)
            defaultValue(0)
            icon(R.drawable.ic_rotate)
            // Rotation accepts 0 to 360 inclusive, so 360 passes and 361 fails.
            validator { _, value -> value in 0..360 }
        }
    ))
}
