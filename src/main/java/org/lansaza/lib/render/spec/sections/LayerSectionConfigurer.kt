package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.render.spec.model.ModuleSection
import org.lansaza.lib.render.spec.model.ModuleSetting

/**
 * Stateless configurer for the layer section. As an object of function type, it can be passed
 * wherever a section builder lambda is accepted.
 */
internal object LayerSectionConfigurer : (ModuleSection.ModuleSectionBuilder) -> Unit {

    override fun invoke(section: ModuleSection.ModuleSectionBuilder) {
        section.configureLayerSection()
    }

    internal fun ModuleSection.ModuleSectionBuilder.configureLayerSection() {

        // Every setting key below starts with this "config" id as its "config_" prefix.
        id("config")
        title(R.string.editor_settings_layer_layer)
        fragment("LayerPrefFragment")
        icon(R.drawable.ic_layer)
        availableWhen(LayerSectionAvailability)
        shownWhen(LayerSectionShownCheck)

        // Offset and radius both take "config_rotate_mode" as their first argument, so they are
        // tied to the rotate-mode entry. Renaming that key means updating all three rotation
        // entries together. Each rotation entry has its own check, even though the three checks
        // test the same condition.
        settings(
            listOf(
                ModuleSetting.ModuleSettingBuilder.create("config_visible", VisibleSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_stacking", StackingSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_margin", MarginSettingConfigurer),
                rotationModeSetting("config_rotate_mode", true, RotateModeCheck),
                rotationOffsetSetting("config_rotate_mode", "config_rotate_offset", RotateOffsetCheck),
                rotationRadiusSetting("config_rotate_mode", "config_rotate_radius", RotateRadiusCheck),
                ModuleSetting.ModuleSettingBuilder.create("config_scale_value", ScaleSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_location", LocationSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_tz", TimezoneSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_fx", FxSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_fx_fcolor", FxForegroundColorConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_fx_bcolor", FxBackgroundColorConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_fx_radius", FxRadiusConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_fx_angle", ShadowDirectionSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_fx_dist", ShadowDistanceSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_alpha", OpacitySettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_filter", FilterSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_filter_amount", FilterAmountSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_filter_color", FilterColorSettingConfigurer),
                ModuleSetting.ModuleSettingBuilder.create("config_tiling", TilingSettingConfigurer)
            )
        )
    }
}
