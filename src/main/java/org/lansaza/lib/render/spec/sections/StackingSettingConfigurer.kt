/*
 * Configures the stacking setting as an option among LayerStacking values, defaulting to
 * VERTICAL_LEFT and offered only on stack layer modules.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.LayerStacking
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object StackingSettingConfigurer : (ModuleSetting.ModuleSettingBuilder<LayerStacking>) -> Unit {

    override fun invoke(setting: ModuleSetting.ModuleSettingBuilder<LayerStacking>) {
        setting.configureStackingSetting()
    }

    private fun ModuleSetting.ModuleSettingBuilder<LayerStacking>.configureStackingSetting() {
        type(ModuleSettingType.OPTION)
        title(R.string.editor_settings_layer_stacking)
        defaultValue(LayerStacking.VERTICAL_LEFT)
        icon(R.drawable.ic_stacking)
        // StackLayerStackingCheck passes only for StackLayerModule, so no other module type offers
        // this option.
        availableWhen(StackLayerStackingCheck)
    }

}
