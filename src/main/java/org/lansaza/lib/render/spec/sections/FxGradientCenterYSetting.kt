/*
 * Builds the progress setting for the gradient center Y, starting at 50. FxGradientCenterYPercent
 * validates it, and FxGradientCenterYVisible hides it, with the same test used for X.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

val FxGradientCenterYSetting: ModuleSetting.ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.PROGRESS)
    title(R.string.editor_settings_fx_gradient_center_y)
    defaultValue(50)
    validator(FxGradientCenterYPercent)
    icon(R.drawable.ic_center_y)
    visibleWhen(FxGradientCenterYVisible)
}
