/*
 * Accepts an angle only from 0 to 359 inclusive, so 0 passes and 360 fails.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object AngleValidator {

    @JvmStatic
    fun isValidAngle(
        it: ModuleSettingContext,
        value: Int
    ): Boolean {
        return value in 0..359
    }
}
