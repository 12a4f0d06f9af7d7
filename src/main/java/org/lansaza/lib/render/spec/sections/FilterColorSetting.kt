/*
 * Describes a colour setting for the bitmap filter colour, offered only for OverlapLayerModule
 * instances.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.render.OverlapLayerModule
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal fun ModuleSettingBuilder<String>.filterColorSetting() {
    type(ModuleSettingType.COLOR)
    icon(R.drawable.ic_filter_color)
    title(R.string.editor_settings_bmp_filter_color)
    // The default is a hex colour string, which fits this builder's String type.
    defaultValue("#FFFF0000")
    availableWhen { m -> m is OverlapLayerModule }
    // Enabled only while the filter read under config_filter reports hasColor.
    enabledWhen { moduleSetting ->
        moduleSetting.get(
            BitmapColorFilter::class.java,
            "config_filter"
        ).hasColor()
    }
}
