/*
 * Describes the text module's editor section: its identity, title, fragment, icon and weight, then
 * an ordered list of settings. Most settings delegate to config objects, while font height is
 * built inline as a number setting that shows only in certain size modes. The last three rotation
 * settings share one mode key.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.FontSize
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder.Companion.moduleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal fun ModuleSection.ModuleSectionBuilder.configureTextModule() {
    id("text")
    title(R.string.editor_settings_text)
    fragment("TextPrefFragment")
    icon(R.drawable.ic_text)
    // Passes a function reference rather than a fixed number, so the weight comes from
    // WeightProvider.getWeight.
    weight(WeightProvider::getWeight)

    // The rotation offset and radius entries reuse the "text_rotate_mode" key given to
    // rotationModeSetting, so those strings must stay identical.
    settings(listOf(
        moduleSetting("text_expression", TextExpressionConfig),
        moduleSetting("text_family", TextFamilyConfig),
        moduleSetting("text_size_type", TextSizeTypeConfig),
        moduleSetting("text_width", TextWidthConfig),
        moduleSetting("text_height", TextHeightConfig),
        moduleSetting("text_lines", TextLinesConfig),
        moduleSetting<Int>("text_size") {
            title(R.string.editor_settings_font_height)
            type(ModuleSettingType.NUMBER)
            defaultValue(20)
            icon(R.drawable.ic_text_size)
            // Accepts 1 through 10000 inclusive, so 0 or 10001 is rejected. The default and
            // preview value of 20 both pass.
            validator { _, i -> i in 1..10000 }
            previewValue(20)
            // Font height only applies to the size modes that scale by height
            visibleWhen { context ->
                context.get(FontSize::class.java, "text_size_type").let {
                    // Any other value read for "text_size_type" hides this setting.
                    it == FontSize.SINGLE_FONT_HEIGHT || it == FontSize.FIXED_WIDTH
                }
            }
        },
        moduleSetting("text_align", TextAlignConfig),
        moduleSetting("text_filter", TextFilterConfig),
        rotationModeSetting("text_rotate_mode"),
        rotationOffsetSetting("text_rotate_mode", "text_rotate_offset"),
        rotationRadiusSetting("text_rotate_mode", "text_rotate_radius")
    ))
}
