/*
 * Gives every module, including a null one, the LOW section weight whatever its type.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.spec.model.ModuleSectionWeight

internal object WeightProvider {

    @JvmStatic
    fun getWeight(module: RenderModule?): ModuleSectionWeight {
        return ModuleSectionWeight.LOW
    }
}
