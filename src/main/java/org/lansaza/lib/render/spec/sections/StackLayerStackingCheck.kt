/*
 * Passes only for StackLayerModule instances; the stacking setting uses it, and it applies the
 * same test as StackLayerMarginCheck.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.StackLayerModule

internal object StackLayerStackingCheck : (RenderModule) -> Boolean {

    override fun invoke(module: RenderModule): Boolean {
        return module is StackLayerModule
    }

}
