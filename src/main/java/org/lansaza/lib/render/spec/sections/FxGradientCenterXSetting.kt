/*
 * Builds the progress setting for the gradient center X, starting at 50, the middle of 0..100.
 * FxGradientCenterXPercent validates it, and FxGradientCenterVisible hides it.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

val FxGradientCenterXSetting: ModuleSetting.ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.PROGRESS)
    title(R.string.editor_settings_fx_gradient_center_x)
    defaultValue(50)
    validator(FxGradientCenterXPercent)
    icon(R.drawable.ic_center_x)
    visibleWhen(FxGradientCenterVisible)
}
