/*
 * Builds the progress setting for the gradient offset, starting at 50. FxGradientOffsetPercent
 * validates it, and FxGradientOffsetVisible hides it.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

val FxGradientOffsetSetting: ModuleSetting.ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.PROGRESS)
    title(R.string.editor_settings_fx_gradient_offset)
    defaultValue(50)
    icon(R.drawable.ic_width)
    validator(FxGradientOffsetPercent)
    visibleWhen(FxGradientOffsetVisible)
}
