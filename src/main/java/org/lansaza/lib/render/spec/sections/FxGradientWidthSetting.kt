/*
 * Builds the progress setting for the gradient width, starting at 100, the top of its 1..100
 * range. FxGradientWidthPercent validates it, and FxGradientWidthVisible hides it.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

val FxGradientWidthSetting: ModuleSetting.ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.PROGRESS)
    title(R.string.editor_settings_fx_gradient_width)
    defaultValue(100)
    icon(R.drawable.ic_width)
    validator(FxGradientWidthPercent)
    visibleWhen(FxGradientWidthVisible)
}
