/*
 * Describes an integer progress setting for the bitmap filter amount, which starts at 0 and is
 * offered only for OverlapLayerModule instances.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.render.OverlapLayerModule
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal fun ModuleSettingBuilder<Int>.filterAmountSetting() {
    type(ModuleSettingType.PROGRESS)
    defaultValue(0)
    title(R.string.editor_settings_bmp_filter_amount)
    icon(R.drawable.ic_amount)
    // Accepts 0 to 100 inclusive, so 101 is rejected.
    validator { _, p -> p in 0..100 }
    availableWhen { m -> m is OverlapLayerModule }
    // Enabled only while the filter read under config_filter reports hasAmount.
    enabledWhen { moduleSetting ->
        moduleSetting
            .get(BitmapColorFilter::class.java, "config_filter")
            .hasAmount()
    }
}
