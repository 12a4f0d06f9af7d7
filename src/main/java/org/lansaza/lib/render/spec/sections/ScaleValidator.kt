/*
 * Accepts values from 5 to 10000 inclusive and ignores the context, so 5 and 10000 pass while 4
 * and 10001 fail.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object ScaleValidator : (ModuleSettingContext, Int) -> Boolean {

    override fun invoke(context: ModuleSettingContext, value: Int): Boolean {
        return value in 5..10000
    }

}
