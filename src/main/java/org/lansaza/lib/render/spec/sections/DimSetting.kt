/*
 * Configures an integer progress setting for dimming that starts at 0. PercentValidator accepts
 * only values from 0 to 100, and BitmapMaskCondition shows the setting only for a bitmap gradient
 * or a background mask.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object DimSetting {

    @JvmStatic
    fun configureSetting(it: ModuleSettingBuilder<Int>) {
        it.title(R.string.editor_settings_bmp_dim)
        it.type(ModuleSettingType.PROGRESS)
        it.defaultValue(0)
        it.icon(R.drawable.ic_dim)
        it.validator(PercentValidator::isValidPercent)
        it.visibleWhen(BitmapMaskCondition::isBitmapOrBgMask)
    }
}
