/*
 * Shows the gradient center controls only when the selected gradient has a center and the mask
 * filter is not masking.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.Gradient
import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.render.spec.model.ModuleSettingContext

val FxGradientCenterVisible: ModuleSettingContext.() -> Boolean = {
    get(Gradient::class.java, "fx_gradient").hasCenter() &&
            !get(MaskFilter::class.java, "fx_mask").isMasked
}
