/*
 * Defines the section for one font icon: a font file, the icon chosen in it, a size, and the
 * rotation settings. The keys share the "icon_" prefix of the section id. The settings are handed
 * out in the order of the list.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder.Companion.moduleSection
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder.Companion.moduleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * One icon of an icon font: the set, the icon's name in it and its size.
 */
internal val fontIconModuleSection: ModuleSection = moduleSection {
    // The prefix of every key below.
    id("icon")
    title(R.string.editor_settings_fonticon)
    fragment("FontIconPrefFragment")
    icon(R.drawable.ic_text)
    weight(WeightProvider::getWeight)
    settings(listOf(
        moduleSetting<String>("icon_set") {
            // Holds a font URI.
            type(ModuleSettingType.URI_FONT)
            title(R.string.editor_settings_fonticon_set)
            defaultValue("")
            icon(R.drawable.ic_text)
        },
        moduleSetting<String>("icon_icon") {
            // No optionsProvider is given, so getOptions returns null for this setting.
            type(ModuleSettingType.OPTION)
            title(R.string.editor_settings_fonticon_icon)
            defaultValue("")
            icon(R.drawable.ic_text)
        },
        moduleSetting<Int>("icon_size") {
            type(ModuleSettingType.NUMBER)
            title(R.string.editor_settings_fonticon_size)
            defaultValue(20)
            icon(R.drawable.ic_text_size)
            // Sizes from 1 to 10000 inclusive; the default of 20 lies in range.
            validator { _, value -> value in 1..10000 }
        },
        rotationModeSetting("icon_rotate_mode"),
        rotationOffsetSetting("icon_rotate_mode", "icon_rotate_offset"),
        rotationRadiusSetting("icon_rotate_mode", "icon_rotate_radius")
    ))
}
