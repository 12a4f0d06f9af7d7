/*
 * Configures the shadow direction as an integer progress setting that defaults to 45.
 * AngleValidator limits it to 0 through 359, and it is shown only while a shadow is set and the
 * mask filter is not masking.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object ShadowDirectionSetting {

    @JvmStatic
    fun configureSetting(it: ModuleSettingBuilder<Int>) {
        it.title(R.string.editor_settings_fx_shadow_direction)
        it.type(ModuleSettingType.PROGRESS)
        it.defaultValue(45)
        it.icon(R.drawable.ic_rotate)
        it.validator(AngleValidator::isValidAngle)
        it.visibleWhen(ShadowVisibleCondition::isShadowVisible)
    }
}
