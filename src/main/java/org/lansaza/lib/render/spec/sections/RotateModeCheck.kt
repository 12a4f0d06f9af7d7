/*
 * True only for a LayerModule whose canRotate() returns true; any other RenderModule yields false.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.LayerModule
import org.lansaza.lib.render.RenderModule

internal object RotateModeCheck : (RenderModule) -> Boolean {

    override fun invoke(module: RenderModule): Boolean {
        return module is LayerModule && module.canRotate()
    }

}
