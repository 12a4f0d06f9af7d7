/*
 * Configures the shadow color as a string setting that defaults to opaque black in #AARRGGBB form.
 * It is visible only while a shadow type other than NONE is chosen and masking is off.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object ShadowColorSetting {

    @JvmStatic
    fun configureSetting(it: ModuleSettingBuilder<String>) {
        it.title(R.string.editor_settings_fx_shadow_color)
        it.type(ModuleSettingType.COLOR)
        it.defaultValue("#FF000000")
        it.icon(R.drawable.ic_color)
        it.visibleWhen(ShadowVisibleForColorCondition::isShadowVisible)
    }
}
