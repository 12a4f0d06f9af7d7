/*
 * Configures the integer shadow blur slider with a default of 30, which BlurValidator limits to 1
 * through 200. It is shown only while a shadow type is set and the mask filter is not masking.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object ShadowBlurSetting {

    @JvmStatic
    fun configureSetting(it: ModuleSettingBuilder<Int>) {
        it.title(R.string.editor_settings_fx_shadow_blur)
        it.type(ModuleSettingType.PROGRESS)
        it.defaultValue(30)
        it.icon(R.drawable.ic_blur)
        it.validator(BlurValidator::isValidBlur)
        it.visibleWhen(ShadowEnabledCondition::isShadowEnabled)
    }
}
