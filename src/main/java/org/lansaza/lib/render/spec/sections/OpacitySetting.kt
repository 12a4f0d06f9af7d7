/*
 * Describes an integer progress setting for bitmap opacity, offered only for OverlapLayerModule
 * instances.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.OverlapLayerModule
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal fun ModuleSettingBuilder<Int>.opacitySetting() {
    type(ModuleSettingType.PROGRESS)
    title(R.string.editor_settings_bmp_alpha)
    defaultValue(100)
    icon(R.drawable.ic_opacity)
    availableWhen { m -> m is OverlapLayerModule }
    // Accepts 0 to 100 inclusive, so the default of 100 is the top of the range.
    validator { _, p -> p in 0..100 }
}
