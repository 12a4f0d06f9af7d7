/*
 * Builds the list of mask filters a module can choose from, based on its place in the module tree
 * and on the environment type.
 */
package org.lansaza.lib.render.spec.sections

import java.util.ArrayList

import org.lansaza.lib.KAppUtils
import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.render.ShapeModule
import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object MaskOptionsProvider {

    @JvmStatic
    fun getMaskOptions(it: ModuleSettingContext): ArrayList<MaskFilter> {
        val maskOptions = ArrayList<MaskFilter>()
        // Background and blurred masks are offered only to a non-root module in an environment
        // with animations.
        if (!it.module.onRoot() && KAppUtils.getEnvType().hasAnimations()) {
            maskOptions.add(MaskFilter.BACKGROUND)
            maskOptions.add(MaskFilter.BLURRED)
        }
        // Shape modules get no clip options here, so a root shape in an environment without
        // animations gets an empty list.
        if (it.module !is ShapeModule) {
            maskOptions.add(MaskFilter.CLIP_ALL)
            maskOptions.add(MaskFilter.CLIP_NEXT)
        }
        return maskOptions
    }
}
