package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * Configure the filter color settings
 */
object FilterColorSettingConfig : (ModuleSettingBuilder<String>) -> Unit {
    override fun invoke(setting: ModuleSettingBuilder<String>) {
        configureFilterColor(setting)
    }

    fun configureFilterColor(setting: ModuleSettingBuilder<String>) {
        setting.setName(R.string.editor_settings_bmp_filter_color)
        setting.setType(ModuleSettingType.COLOR)
        // Colour kept as an ARGB hex string; this default is fully opaque red.
        setting.setDefaultValue("#FFFF0000")
        setting.setIcon(R.drawable.ic_filter_color)
        // Hidden unless the background is an image and its filter uses a colour.
        setting.setVisibleFunc(ColorFilterAvailableCheck)
    }
}
