/*
 * Describes the background section of the editor. invoke hands a section builder to
 * configureBackgroundSection, which sets the section's identity, display resources and weight. It
 * then registers the section's settings, each paired with the object that configures it.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder

/**
 * Set up the background section
 */
object BackgroundModuleSectionConfig : (ModuleSectionBuilder) -> Unit {
    override fun invoke(module: ModuleSectionBuilder) {
        configureBackgroundSection(module)
    }

    /**
     * The keys registered here are the same strings that AmountFilterAvailableCheck and
     * ColorFilterAvailableCheck read from the context ("background_type" and "background_filter"),
     * so renaming a key here without changing those checks alters what they look up.
     */
    fun configureBackgroundSection(module: ModuleSectionBuilder) {
        module.id("background")
        module.title(R.string.editor_settings_wallpaper_main)
        module.fragment("BackgroundPrefFragment")
        module.icon(R.drawable.ic_background)
        // The weight is given as a reference to WeightProvider::getWeight rather than as a fixed
        // number.
        module.weight(WeightProvider::getWeight)
        // The amount and color entries are paired with objects whose visibility depends on the
        // background_type and background_filter entries listed before them.
        module.settings(
            listOf(
                ModuleSettingBuilder.moduleSetting("background_type", BackgroundTypeSetting),
                ModuleSettingBuilder.moduleSetting("background_color", BackgroundColorSetting),
                ModuleSettingBuilder.moduleSetting("background_bitmap", BackgroundBitmapSetting),
                ModuleSettingBuilder.moduleSetting("background_scroll", BackgroundScrollSetting),
                ModuleSettingBuilder.moduleSetting("background_filter", BackgroundFilterSetting),
                ModuleSettingBuilder.moduleSetting("background_filter_amount", FilterAmountSettingConfig),
                ModuleSettingBuilder.moduleSetting("background_filter_color", FilterColorSettingConfig),
                ModuleSettingBuilder.moduleSetting("background_blur", BackgroundBlurSetting),
                ModuleSettingBuilder.moduleSetting("background_dim", BackgroundDimSetting)
            )
        )
    }
}
