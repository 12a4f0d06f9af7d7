/*
 * Configures the integer filter-amount setting as a progress control starting at 0. Its values are
 * checked by ValidPercentCheck, and it is shown only when AmountFilterAvailableCheck holds for the
 * current context; invoke simply forwards the builder.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.R
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * Configure the filter amount settings
 */
object FilterAmountSettingConfig : (ModuleSettingBuilder<Int>) -> Unit {
    override fun invoke(setting: ModuleSettingBuilder<Int>) {
        configureFilterAmount(setting)
    }

    fun configureFilterAmount(setting: ModuleSettingBuilder<Int>) {
        setting.title(R.string.editor_settings_bmp_filter_amount)
        setting.type(ModuleSettingType.PROGRESS)
        // The default of 0 lies inside the inclusive 0..100 range that ValidPercentCheck accepts.
        setting.defaultValue(0)
        setting.validator(ValidPercentCheck)
        setting.icon(R.drawable.ic_amount)
        setting.visibleWhen(AmountFilterAvailableCheck)
    }
}
