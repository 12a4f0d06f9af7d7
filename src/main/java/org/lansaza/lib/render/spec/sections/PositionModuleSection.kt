/*
 * Supplies a builder lambda that configures the position section: its id, title, fragment name,
 * icon, visibility filter and weight, then its settings list. Five settings come from values
 * defined elsewhere. Top and bottom padding are built inline as numeric settings that follow the
 * same rules apart from their keys, titles and icons.
 */
package org.lansaza.lib.render.spec.sections

import library.core.resources.R
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.render.RootLayerModule
import org.lansaza.lib.render.spec.model.ModuleSection.ModuleSectionBuilder
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * Position section configuration
 */
internal val positionModuleSection: ModuleSectionBuilder.() -> Unit = {
    id("position")
    title(R.string.editor_common_position)
    fragment("PositionPrefFragment")
    icon(R.drawable.ic_position)
    filter(positionVisibility)
    weight(WeightProvider::getWeight)
    settings(
        listOf(
            ModuleSetting.ModuleSettingBuilder.moduleSetting("position_anchor", anchorSetting),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("position_offset_x", offsetXSetting),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("position_offset_y", offsetYSetting),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("position_padding_left", paddingLeftSetting),
            ModuleSetting.ModuleSettingBuilder.moduleSetting("position_padding_right", paddingRightSetting),
            ModuleSetting.ModuleSettingBuilder.moduleSetting<Int>("position_padding_top") {
                type(ModuleSettingType.NUMBER)
                title(R.string.editor_settings_padding_top)
                defaultValue(0)
                icon(R.drawable.ic_padding_top)
                // Accepts only zero and positive values, so -1 is rejected while 0 passes.
                validator { _, value -> value >= 0 }
                // Off the root the control is always enabled; on the root it stays enabled only
                // while the stored top padding reads as non-zero, so a root value of 0 disables
                // it.
                enabledWhen { !it.module.onRoot() || it.getFloat("position_padding_top") != 0f }
                // Root layer only when the environment supports root padding
                availableWhen { it !is RootLayerModule || KAppUtils.getEnvType().hasRootPadding() }
                maxValue(25)
            },
            ModuleSetting.ModuleSettingBuilder.moduleSetting<Int>("position_padding_bottom") {
                type(ModuleSettingType.NUMBER)
                title(R.string.editor_settings_padding_bottom)
                defaultValue(0)
                icon(R.drawable.ic_padding_bottom)
                validator { _, value -> value >= 0 }
                // The key read here must match this setting's id, as with top padding.
                enabledWhen { !it.module.onRoot() || it.getFloat("position_padding_bottom") != 0f }
                // Root layer only when the environment supports root padding
                availableWhen { it !is RootLayerModule || KAppUtils.getEnvType().hasRootPadding() }
                // Caps bottom padding at 25, the same bound as top padding.
                maxValue(25)
            }
        )
    )
}
