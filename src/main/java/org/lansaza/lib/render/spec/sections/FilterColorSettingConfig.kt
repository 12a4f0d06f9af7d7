/*
 * Configures the string filter-color setting as a color control with a fixed color string as its
 * default, shown only when ColorFilterAvailableCheck holds; unlike the amount setting it registers
 * no validator.
 */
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
        setting.title(R.string.editor_settings_bmp_filter_color)
        setting.type(ModuleSettingType.COLOR)
        // The default is a String because the builder is typed ModuleSettingBuilder<String>, so an
        // Int value would not compile here.
        setting.defaultValue("#FFFF0000")
        setting.icon(R.drawable.ic_filter_color)
        setting.visibleWhen(ColorFilterAvailableCheck)
    }
}
