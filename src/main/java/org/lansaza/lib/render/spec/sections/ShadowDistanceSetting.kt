/*
 * Configures the shadow distance as an integer progress setting that defaults to 15.
 * DistanceValidator limits it to 0 through 120, and it is visible only while a shadow type is
 * chosen and masking is off.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object ShadowDistanceSetting {

    @JvmStatic
    fun configureSetting(it: ModuleSettingBuilder<Int>) {
        it.title(R.string.editor_settings_fx_shadow_distance)
        it.defaultValue(15)
        it.type(ModuleSettingType.PROGRESS)
        it.validator(DistanceValidator::isValidDistance)
        it.icon(R.drawable.ic_distance)
        it.visibleWhen(ShadowVisibleForDistanceCondition::isShadowVisible)
    }
}
