/*
 * Visibility test that reads the fx_gradient and fx_mask values from the setting context. The
 * fx_mask value is only read when the gradient is not a bitmap.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.Gradient
import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object BitmapMaskCondition {

    @JvmStatic
    fun isBitmapOrBgMask(it: ModuleSettingContext): Boolean {
        // A bitmap gradient, or a mask of the background.
        return it.get(Gradient::class.java, "fx_gradient")
            .isBitmap() || it.get(MaskFilter::class.java, "fx_mask").isBgMask()
    }
}
