package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.Gradient
import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object BitmapMaskCondition {

    @JvmStatic
    fun isBitmapOrBgMask(it: ModuleSettingContext): Boolean {
        // The same "fx_mask" key is read both as a Gradient and as a MaskFilter.
        return it.get(Gradient::class.java, "fx_mask")
            .isBitmap() || it.get(MaskFilter::class.java, "fx_mask").isBgMask()
    }
}
