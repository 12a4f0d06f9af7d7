/*
 * Accepts percentages from 0 to 100 inclusive; DimSetting uses it for the dim amount.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object PercentValidator {

    @JvmStatic
    fun isValidPercent(
        it: ModuleSettingContext,
        value: Int
    ): Boolean {
        return value >= 0 && value <= 100
    }
}
