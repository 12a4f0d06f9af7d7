/*
 * Returns true only when the mask setting equals MaskFilter.NONE. FxGradientSetting uses it to
 * show the gradient picker.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.render.spec.model.ModuleSettingContext

val FxGradientMaskNone: ModuleSettingContext.() -> Boolean = {
    get(MaskFilter::class.java, "fx_mask") == MaskFilter.NONE
}
