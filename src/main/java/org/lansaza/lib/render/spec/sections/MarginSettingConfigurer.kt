/*
 * Configures the margin setting as a whole number with a default and a minimum of 0, available
 * only on stack layer modules.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object MarginSettingConfigurer : (ModuleSetting.ModuleSettingBuilder<Int>) -> Unit {

    override fun invoke(setting: ModuleSetting.ModuleSettingBuilder<Int>) {
        setting.configureMarginSetting()
    }

    private fun ModuleSetting.ModuleSettingBuilder<Int>.configureMarginSetting() {
        type(ModuleSettingType.NUMBER)
        title(R.string.editor_settings_layer_margin)
        defaultValue(0)
        minimum(0)
        icon(R.drawable.ic_margin)
        // StackLayerMarginCheck passes only for StackLayerModule, so every other module type hides
        // this setting.
        availableWhen(StackLayerMarginCheck)
    }

}
