/*
 * Sets up the shadow direction setting as a progress slider. It accepts only values from 0 to 100
 * and starts at 0. It is offered only for a CustomView, and is enabled only while the LayerFx read
 * from config_fx has a distance.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.LayerFx
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType
import org.lansaza.lib.render.view.CustomView

internal val ShadowDirectionSettingConfigurer: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.PROGRESS)
    defaultValue(0)
    title(R.string.editor_settings_fx_shadow_direction)
    validator { _, p -> p in 0..100 }
    availableWhen { m -> m.view is CustomView }
    icon(R.drawable.ic_rotate_offset)
    enabledWhen { moduleSetting ->
        moduleSetting.get(LayerFx::class.java, "config_fx").hasDistance()
    }
}
