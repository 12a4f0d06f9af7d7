/*
 * Shows the width control only when the selected gradient has a width and the mask filter is not
 * masking.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.Gradient
import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.render.spec.model.ModuleSettingContext

val FxGradientWidthVisible: ModuleSettingContext.() -> Boolean = {
    get(Gradient::class.java, "fx_gradient").hasWidth() &&
            !get(MaskFilter::class.java, "fx_mask").isMasked
}
