/*
 * Builder block for the shadow distance setting: a number from 0 to 100, offered for modules whose
 * view is a CustomView and enabled by the effect stored under config_fx.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.LayerFx
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType
import org.lansaza.lib.render.view.CustomView

/**
 * availableWhen tests the module's view, while enabledWhen tests the stored config_fx value, so
 * the two gates read separate inputs.
 */
internal val ShadowDistanceSettingConfigurer: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_fx_shadow_distance)
    defaultValue(0)
    validator { _, p -> p in 0..100 }
    // Moves in steps of 10, so the 0..100 range takes ten steps.
    step(10)
    icon(R.drawable.ic_distance)
    availableWhen { m -> m.view is CustomView }
    // Same gate as shadow direction: disabled unless the "config_fx" option has a distance.
    enabledWhen { moduleSetting ->
        moduleSetting.get(LayerFx::class.java, "config_fx").hasDistance()
    }
}
