/*
 * Defines the progress and colour sections of a progress module, plus builder blocks for its style
 * settings. Visibility is driven by earlier choices read through ModuleSettingContext. A custom
 * progress_progress unlocks the manual range, progress_mode decides shape, width, height and
 * rotation, and color_color decides which colours show. The style blocks read "style_shape" and
 * "style_style", so they assume the section applying them stores the shape and style under those
 * keys.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.PaintMode
import org.lansaza.lib.options.Progress
import org.lansaza.lib.options.ProgressColorMode
import org.lansaza.lib.options.ProgressMode
import org.lansaza.lib.options.ProgressShape
import org.lansaza.lib.options.ProgressStyle
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder.Companion.moduleSection
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder.Companion.moduleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingContext
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * Minimum, maximum, level and count are set by hand only for a custom progress.
 */
private val isCustomProgress: (ModuleSettingContext) -> Boolean =
    { it.get(Progress::class.java, "progress_progress").isCustom }

/**
 * What a progress module measures and how it splits it.
 */
internal val progressModuleSection: ModuleSection = moduleSection {
    id("progress")
    title(R.string.editor_settings_progress)
    fragment("ProgressPrefFragment")
    icon(R.drawable.ic_progress)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting<Progress>("progress_progress") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_progress_progress)
            defaultValue(Progress.BATTERY)
            icon(R.drawable.ic_progress)
        },
        moduleSetting<Int>("progress_min") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_progress_min)
            defaultValue(0)
            icon(R.drawable.ic_progress)
            visibleWhen(isCustomProgress)
        },
        moduleSetting<Int>("progress_max") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_progress_max)
            // With the minimum's default of 0, the default range is 0 to 100, and the default
            // level of 50 falls inside it.
            defaultValue(100)
            icon(R.drawable.ic_progress)
            visibleWhen(isCustomProgress)
        },
        moduleSetting<Int>("progress_level") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_progress_level)
            // The bounds are inclusive and read at check time: with min 10 and max 20, the values
            // 10, 15 and 20 pass, while 9 and 25 fail.
            defaultValue(50)
            icon(R.drawable.ic_progress)
            // The level stays between the current minimum and maximum.
            validator { context, value ->
                value >= context.getFloat("progress_min") && value <= context.getFloat("progress_max")
            }
            visibleWhen(isCustomProgress)
        },
        moduleSetting<ProgressMode>("progress_mode") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_progress_mode)
            defaultValue(ProgressMode.SOLID)
            icon(R.drawable.ic_progress_style)
        },
        moduleSetting<Int>("progress_count") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_progress_count)
            defaultValue(10)
            icon(R.drawable.ic_progress_style)
            // Count accepts 5 to 100 and, like min and max, shows only for a custom progress.
            validator { _, value -> value in 5..100 }
            visibleWhen(isCustomProgress)
        },
        rotationModeSetting("progress_rotate_mode"),
        rotationOffsetSetting("progress_rotate_mode", "progress_rotate_offset"),
        rotationRadiusSetting("progress_rotate_mode", "progress_rotate_radius")
    ))
}

/**
 * The colours of a progress module; the foreground and background colours depend on the preset
 * style, so they are always written.
 */
internal val colorModuleSection: ModuleSection = moduleSection {
    id("color")
    title(R.string.editor_settings_progress_color)
    fragment("ProgressColorPrefFragment")
    icon(R.drawable.ic_color)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting<ProgressColorMode>("color_color") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_progress_mode)
            defaultValue(ProgressColorMode.FLAT)
            icon(R.drawable.ic_color)
        },
        moduleSetting<String>("color_fgcolor") {
            type(ModuleSettingType.COLOR)
            title(R.string.editor_settings_paint_fgcolor)
            // Foreground and background defaults both come from the preset style through
            // valueProvider. Only the foreground hides when the colour mode has no foreground
            // colour; the background setting has no visibleWhen.
            valueProvider { it.presetStyle.defaultModuleTextColor }
            icon(R.drawable.ic_color)
            visibleWhen { it.get(ProgressColorMode::class.java, "color_color").hasFGColor() }
        },
        moduleSetting<String>("color_bgcolor") {
            type(ModuleSettingType.COLOR)
            title(R.string.editor_settings_paint_bgcolor)
            valueProvider { it.presetStyle.defaultModuleBgColor }
            icon(R.drawable.ic_color)
        },
        moduleSetting<String>("color_tcolor") {
            type(ModuleSettingType.COLOR)
            title(R.string.editor_settings_paint_gcolor)
            // The gradient colour has a fixed colour-string default instead of a preset-based one,
            // and it shows only for modes with a gradient colour.
            defaultValue("#FF444444")
            icon(R.drawable.ic_gradient_color)
            visibleWhen { it.get(ProgressColorMode::class.java, "color_color").hasGradientColor() }
        },
        moduleSetting<String>("color_mcolor") {
            // The multi-colour setting is a TEXT_FORMULA instead of a COLOR and shows only for
            // modes with multiple colours.
            type(ModuleSettingType.TEXT_FORMULA)
            title(R.string.editor_settings_paint_mcolor)
            defaultValue("")
            icon(R.drawable.ic_gradient_color)
            visibleWhen { it.get(ProgressColorMode::class.java, "color_color").hasMultiColor() }
        },
        moduleSetting<PaintMode>("color_mode") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_paint_mode)
            defaultValue(PaintMode.NORMAL)
            icon(R.drawable.ic_filter)
        }
    ))
}

/**
 * This block and the ones after it set no key; each is stored under the key given by the
 * moduleSetting call that applies it.
 */
internal val ProgressStyleStyleSetting: ModuleSettingBuilder<ProgressStyle>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_style)
    defaultValue(ProgressStyle.FLAT)
    icon(R.drawable.ic_progress_style)
}

/**
 * Size accepts 1 to 2000 and has no visibility gate, so it shows for every mode.
 */
internal val ProgressStyleSizeSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_size)
    defaultValue(20)
    icon(R.drawable.ic_text_size)
    validator { _, value -> value in 1..2000 }
}

/**
 * Shape shows only when the chosen progress_mode has shapes; the rotate block below also opens for
 * such modes.
 */
internal val ProgressStyleShapeSetting: ModuleSettingBuilder<ProgressShape>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_progress_shape)
    defaultValue(ProgressShape.CIRCLE)
    icon(R.drawable.ic_shape)
    visibleWhen { it.get(ProgressMode::class.java, "progress_mode").hasShapes() }
}

/**
 * Width accepts 1 to 10000 and is gated on the mode's hasCount, not on a width flag.
 */
internal val ProgressStyleWidthSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_progress_width)
    defaultValue(5)
    icon(R.drawable.ic_width)
    validator { _, value -> value in 1..10000 }
    visibleWhen { it.get(ProgressMode::class.java, "progress_mode").hasCount() }
}

/**
 * Shown when either the mode or the shape has a height.
 */
internal val ProgressStyleHeightSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_progress_height)
    defaultValue(5)
    icon(R.drawable.ic_scale)
    validator { _, value -> value in 1..10000 }
    visibleWhen {
        // Either flag is enough: a mode whose hasHeight is false still shows this setting when the
        // shape stored under style_shape reports a height.
        it.get(ProgressMode::class.java, "progress_mode").hasHeight() || it.get(ProgressShape::class.java, "style_shape").hasHeight()
    }
}

/**
 * Rotation accepts 0 to 360 inclusive. It shows when the mode has shapes or when the shape under
 * style_shape supports rotation.
 */
internal val ProgressStyleRotateSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.PROGRESS)
    title(R.string.editor_settings_rotate)
    defaultValue(0)
    icon(R.drawable.ic_rotate)
    validator { _, value -> value in 0..360 }
    visibleWhen {
        it.get(ProgressMode::class.java, "progress_mode").hasShapes() || it.get(ProgressShape::class.java, "style_shape").hasRotation()
    }
}

/**
 * Grow is offered when the mode grows for the chosen style, whatever the grow value.
 */
internal val ProgressStyleGrowVisibility: (ModuleSettingContext) -> Boolean = {
    it.get(ProgressMode::class.java, "progress_mode").hasGrowth(it.get(ProgressStyle::class.java, "style_style"))
}
