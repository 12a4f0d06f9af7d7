/*
 * Supplies IF_NOT_LOCKED for a RootLayerModule and ALWAYS for every other module; the visible
 * setting uses it as its value provider.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.VisibleMode
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.RootLayerModule

internal object VisibleModeProvider : (RenderModule) -> VisibleMode {

    override fun invoke(module: RenderModule): VisibleMode =
        if (module is RootLayerModule) VisibleMode.IF_NOT_LOCKED else VisibleMode.ALWAYS

}
