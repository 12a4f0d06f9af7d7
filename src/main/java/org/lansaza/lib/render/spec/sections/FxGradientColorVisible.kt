/*
 * Shows the gradient color control only when the mask equals MaskFilter.NONE exactly, rather than
 * testing isMasked, and the gradient has a color.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.Gradient
import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.render.spec.model.ModuleSettingContext

val FxGradientColorVisible: ModuleSettingContext.() -> Boolean = {
    get(MaskFilter::class.java, "fx_mask") == MaskFilter.NONE &&
            get(Gradient::class.java, "fx_gradient").hasColor()
}
