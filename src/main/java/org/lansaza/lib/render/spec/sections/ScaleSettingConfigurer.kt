/*
 * Configures the scale setting as a whole number with a default of 100, decimals disallowed and a
 * minimum of 5.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object ScaleSettingConfigurer : (ModuleSetting.ModuleSettingBuilder<Int>) -> Unit {

    override fun invoke(setting: ModuleSetting.ModuleSettingBuilder<Int>) {
        setting.configureScaleSetting()
    }

    private fun ModuleSetting.ModuleSettingBuilder<Int>.configureScaleSetting() {
        type(ModuleSettingType.NUMBER)
        title(R.string.editor_settings_scale_value)
        defaultValue(100)
        // ScaleValidator also caps the value at 10000, so 4 fails both the minimum and the
        // validator, while 10001 fails only the validator.
        validator(ScaleValidator)
        allowDecimal(false)
        minimum(5)
        icon(R.drawable.ic_scale)
    }

}
