/*
 * Defines the section for text drawn along an arc. Some settings come from shared setup blocks,
 * some from rotation helper calls, and the rest are defined inline. The order of the list is the
 * order in which the section hands out and searches its settings. The width and spacing settings
 * appear only for text modes whose stored value supports them.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.CurvedTextMode
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder.Companion.moduleSection
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder.Companion.moduleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * Text drawn along an arc: shares the expression, font and filter settings of a text module.
 */
internal val curvedTextModuleSection: ModuleSection = moduleSection {
    // Matches the "text_" prefix shared by every key below.
    id("text")
    title(R.string.editor_settings_text)
    // Needs to match the simple name of a page class in org.lansaza.lib.editor.settings.
    fragment("CurvedTextPrefFragment")
    icon(R.drawable.ic_text)
    // The weight is computed per module by WeightProvider.getWeight.
    weight(WeightProvider::getWeight)
    // The keys must be unique here, since findProperty returns only the first match.
    settings(listOf(
        moduleSetting("text_expression", TextExpressionConfig),
        moduleSetting("text_family", TextFamilyConfig),
        moduleSetting<Int>("text_size") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_font_height)
            // The default of 20 lies inside the accepted range of 1 to 720.
            defaultValue(20)
            icon(R.drawable.ic_text_size)
            // Whole numbers from 1 to 720 inclusive; 0 and 721 are rejected.
            validator { _, value -> value in 1..720 }
        },
        moduleSetting<CurvedTextMode>("text_mode") {
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_font_mode)
            // The width and spacing settings below check the mode stored under "text_mode".
            defaultValue(CurvedTextMode.NORMAL)
            icon(R.drawable.ic_text)
        },
        moduleSetting("text_filter", TextFilterConfig),
        moduleSetting<Int>("text_angle") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_shape_angle)
            defaultValue(15)
            icon(R.drawable.ic_rotate)
            // Both ends are accepted, so -360 and 360 pass.
            validator { _, value -> value in -360..360 }
        },
        moduleSetting<Int>("text_width") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_font_text_width)
            defaultValue(25)
            // Both the default of 25 and the range of 1 to 1000 apply.
            icon(R.drawable.ic_width)
            validator { _, value -> value in 1..1000 }
            // With no mode stored, the context gives CurvedTextMode's first constant.
            visibleWhen { it.get(CurvedTextMode::class.java, "text_mode").hasWidth() }
        },
        moduleSetting<Int>("text_spacing") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_font_text_spacing)
            defaultValue(0)
            icon(R.drawable.ic_text)
            validator { _, value -> value in -1000..1000 }
            // The check reads the stored text_mode, like the width rule.
            visibleWhen { it.get(CurvedTextMode::class.java, "text_mode").hasSpacing() }
        },
        rotationModeSetting("text_rotate_mode"),
        rotationOffsetSetting("text_rotate_mode", "text_rotate_offset"),
        rotationRadiusSetting("text_rotate_mode", "text_rotate_radius"),
        moduleSetting<Int>("text_ratio") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_shape_ratio)
            defaultValue(0)
            icon(R.drawable.ic_scale)
            // Limited to -80 through 80 inclusive.
            validator { _, value -> value in -80..80 }
        },
        moduleSetting<Int>("text_skew") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_shape_skew)
            defaultValue(0)
            icon(R.drawable.ic_text)
            // Checked against -1000 through 1000 inclusive.
            validator { _, value -> value in -1000..1000 }
        }
    ))
}
