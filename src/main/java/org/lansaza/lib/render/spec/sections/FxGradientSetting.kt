/*
 * Builds the option setting that picks a Gradient, defaulting to Gradient.NONE. It shows only when
 * FxGradientMaskNone holds, which is when no mask filter is chosen.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.Gradient
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

val FxGradientSetting: ModuleSetting.ModuleSettingBuilder<Gradient>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_fx_gradient)
    defaultValue(Gradient.NONE)
    visibleWhen(FxGradientMaskNone)
    icon(R.drawable.ic_texture)
}
