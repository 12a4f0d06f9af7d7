/*
 * Configures the grow amount as a numeric setting with a default of 0 and a maximum of 10.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal fun ModuleSettingBuilder<Int>.configureGrowSetting() {
    title(R.string.editor_settings_grow)
    type(ModuleSettingType.NUMBER)
    // With the default 0, isGrowEnabled is false, which hides the align setting.
    defaultValue(0)
    maxValue(10)
    icon(R.drawable.ic_progress_grow)
    visibleWhen(ProgressStyleGrowVisibility)
}
