/*
 * Configures the visible setting as an option among VisibleMode values; instead of a defaultValue
 * call, its value comes per module from VisibleModeProvider.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.VisibleMode
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object VisibleSettingConfigurer : (ModuleSetting.ModuleSettingBuilder<VisibleMode>) -> Unit {

    override fun invoke(setting: ModuleSetting.ModuleSettingBuilder<VisibleMode>) {
        setting.configureVisibleSetting()
    }

    private fun ModuleSetting.ModuleSettingBuilder<VisibleMode>.configureVisibleSetting() {
        type(ModuleSettingType.OPTION)
        title(R.string.editor_settings_layer_visible)
        icon(R.drawable.ic_visible)
        valueProvider(VisibleModeProvider)
        // Shown only when RootVisibilityCheck passes, that is, for a module that has a parent or
        // whose preset style has root visibility.
        visibleWhen(RootVisibilityCheck)
    }

}
