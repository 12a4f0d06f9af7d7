/*
 * Describes an option setting that picks the BitmapColorFilter, defaulting to NONE and offered
 * only for OverlapLayerModule instances, with no enabledWhen rule, unlike the amount and colour
 * settings.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.render.OverlapLayerModule
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal fun ModuleSettingBuilder<BitmapColorFilter>.filterSetting() {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_bmp_filter)
    icon(R.drawable.ic_filter)
    defaultValue(BitmapColorFilter.NONE)
    availableWhen { m -> m is OverlapLayerModule }
}
