/*
 * Builds the option setting that picks a MaskFilter, defaulting to MaskFilter.NONE.
 * MaskOptionsProvider.getMaskOptions supplies its choices, and the setting shows only when
 * TopLevelShapeCondition.isTopLevelShape holds.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.render.spec.model.ModuleSetting
import org.lansaza.lib.render.spec.model.ModuleSettingType

val FxMaskSetting: ModuleSetting.ModuleSettingBuilder<MaskFilter>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_fx_mask)
    defaultValue(MaskFilter.NONE)
    optionsProvider(MaskOptionsProvider::getMaskOptions)
    visibleWhen(TopLevelShapeCondition::isTopLevelShape)
    icon(R.drawable.ic_mask)
}
