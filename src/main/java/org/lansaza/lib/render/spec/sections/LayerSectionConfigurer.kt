/*
 * Describes the layer module section by filling a section builder: its id, title, fragment name,
 * icon and weight first, then its list of settings. The object is itself a function over the
 * section builder, so it can be handed over as a configuration callback, and invoke only forwards
 * to the extension that does the work. Each setting pairs a string key with either a configurer
 * object or an inline lambda from this package.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSetting

internal object LayerSectionConfigurer : (ModuleSection.ModuleSectionBuilder) -> Unit {

    override fun invoke(section: ModuleSection.ModuleSectionBuilder) {
        section.configureLayerSection()
    }

    /**
     * Internal rather than private, so code in the same module can apply this setup directly on a
     * builder receiver without going through invoke.
     */
    internal fun ModuleSection.ModuleSectionBuilder.configureLayerSection() {

        id("config")
        title(R.string.editor_settings_layer_layer)
        fragment("LayerPrefFragment")
        icon(R.drawable.ic_layer)
        weight(LayerModuleWeight)

        // The three rotation entries all take config_rotate_mode as their first argument, and the
        // offset and radius entries add their own key second. The lambda entries state their value
        // type explicitly because, unlike the configurer objects, nothing else fixes it.
        settings(
            listOf(
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_visible", VisibleSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_stacking", StackingSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_margin", MarginSettingConfigurer),
                rotationModeSetting("config_rotate_mode", true, RotateModeCheck),
                rotationOffsetSetting("config_rotate_mode", "config_rotate_offset", RotateOffsetCheck),
                rotationRadiusSetting("config_rotate_mode", "config_rotate_radius", RotateRadiusCheck),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_scale_value", ScaleSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_location", LocationSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_tz", TimezoneSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_fx", FxSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_fx_fcolor", FxForegroundColorConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_fx_bcolor", FxBackgroundColorConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_fx_radius", FxRadiusConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_fx_angle", ShadowDirectionSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_fx_dist", ShadowDistanceSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.moduleSetting<Int>("config_alpha") { opacitySetting() },
                ModuleSetting.ModuleSettingBuilder.moduleSetting<BitmapColorFilter>("config_filter") { filterSetting() },
                ModuleSetting.ModuleSettingBuilder.moduleSetting<Int>("config_filter_amount") { filterAmountSetting() },
                ModuleSetting.ModuleSettingBuilder.moduleSetting<String>("config_filter_color") { filterColorSetting() },
                ModuleSetting.ModuleSettingBuilder.moduleSetting("config_tiling", TilingSettingConfigurer)
            )
        )
    }
}
