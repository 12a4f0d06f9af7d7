/*
 * Builds the color setting for the gradient, defaulting to "#FF000000". No validator is set here,
 * and FxGradientColorVisible decides when it shows.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

val FxGradientColorSetting: ModuleSetting.ModuleSettingBuilder<String>.() -> Unit = {
    type(ModuleSettingType.COLOR)
    title(R.string.editor_settings_fx_gradient_color)
    defaultValue("#FF000000")
    icon(R.drawable.ic_gradient_color)
    visibleWhen(FxGradientColorVisible)
}
