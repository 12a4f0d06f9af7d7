/*
 * Accepts blur only from 1 to 200 inclusive, so a blur of zero is rejected.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object BlurValidator {

    @JvmStatic
    fun isValidBlur(
        it: ModuleSettingContext,
        value: Int
    ): Boolean {
        return value in 1..200
    }
}
