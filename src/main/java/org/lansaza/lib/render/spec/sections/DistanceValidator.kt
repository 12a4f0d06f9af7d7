/*
 * Accepts distances from 0 to 120 inclusive; ShadowDistanceSetting uses it, and its default of 15
 * passes.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object DistanceValidator {

    @JvmStatic
    fun isValidDistance(
        it: ModuleSettingContext,
        value: Int
    ): Boolean {
        return value >= 0 && value <= 120
    }
}
