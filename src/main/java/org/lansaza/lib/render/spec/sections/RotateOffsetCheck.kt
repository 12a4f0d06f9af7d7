/*
 * Same test as RotateModeCheck: true only for a LayerModule that reports canRotate(), and false
 * for any other module.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.LayerModule
import org.lansaza.lib.render.RenderModule

internal object RotateOffsetCheck : (RenderModule) -> Boolean {

    override fun invoke(module: RenderModule): Boolean {
        return module is LayerModule && module.canRotate()
    }

}
