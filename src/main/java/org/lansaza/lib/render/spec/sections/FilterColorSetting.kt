package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.render.OverlapLayerModule
import org.lansaza.lib.render.spec.model.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal fun ModuleSettingBuilder<String>.filterColorSetting() {
    type = ModuleSettingType.COLOR
    icon = R.drawable.ic_filter_color
    title = R.string.editor_settings_bmp_filter_color
    // ARGB hex string, opaque red.
    default = "#FFFF0000"
    visibleIf = { m -> m is OverlapLayerModule }
    // Editable only when the "config_filter" option reports a color; otherwise this value goes
    // unused.
    enabledIf = { moduleSetting ->
        moduleSetting.getConfig(
            BitmapColorFilter::class.java,
            "config_filter"
        ).hasColor()
    }
}
