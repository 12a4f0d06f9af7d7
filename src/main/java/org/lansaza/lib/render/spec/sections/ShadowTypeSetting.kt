/*
 * Configures the shadow type as an option setting that defaults to Shadow.NONE and is shown
 * through NotMaskedCondition. Picking any type other than NONE is what makes the blur, color,
 * direction and distance settings appear.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.Shadow
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object ShadowTypeSetting {

    @JvmStatic
    fun configureSetting(it: ModuleSettingBuilder<Shadow>) {
        it.title(R.string.editor_settings_fx_shadow)
        it.type(ModuleSettingType.OPTION)
        it.defaultValue(Shadow.NONE)
        it.icon(R.drawable.ic_shadow)
        it.visibleWhen(NotMaskedCondition::isNotMasked)
    }
}
