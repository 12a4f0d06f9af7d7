package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.LayerTileMode
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal object TilingSettingConfigurer : (ModuleSetting.ModuleSettingBuilder<LayerTileMode>) -> Unit {

    override fun invoke(setting: ModuleSetting.ModuleSettingBuilder<LayerTileMode>) {
        setting.configureTilingSetting()
    }

    /**
     * Defaults to NORMAL. Visibility depends on RootTilingEnabled with the setting context, unlike
     * the module-only checks used by stacking and margin.
     */
    private fun ModuleSetting.ModuleSettingBuilder<LayerTileMode>.configureTilingSetting() {
        type(ModuleSettingType.OPTION)
        icon(R.drawable.ic_tiling)
        defaultValue(LayerTileMode.NORMAL)
        title(R.string.editor_settings_layer_tiling)
        visibleWhen(RootTilingEnabled)
    }

}
