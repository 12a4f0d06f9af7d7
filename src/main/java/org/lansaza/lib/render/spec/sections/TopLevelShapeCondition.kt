package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.ShapeModule
import org.lansaza.lib.render.StackLayerModule
import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object TopLevelShapeCondition {

    // True for root modules and for shapes that are not inside a stack layer
    @JvmStatic
    fun isTopLevelShape(it: ModuleSettingContext): Boolean {
        // && binds tighter than ||, so any root module passes whatever its type.
        return it.module.onRoot() || it.module is ShapeModule && (it.module as ShapeModule).parent !is StackLayerModule
    }
}
