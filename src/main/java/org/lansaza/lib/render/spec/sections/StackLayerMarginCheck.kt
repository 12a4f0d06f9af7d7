/*
 * Passes only for StackLayerModule instances; the margin setting uses it to stay hidden on every
 * other module.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.StackLayerModule

internal object StackLayerMarginCheck : (RenderModule) -> Boolean {

    override fun invoke(module: RenderModule): Boolean {
        return module is StackLayerModule
    }

}
