package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.KAppUtils
import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object NotMaskedCondition {

    // Root modules only qualify when the environment renders a unique bitmap
    @JvmStatic
    fun isNotMasked(it: ModuleSettingContext): Boolean {
        // A set "fx_mask" filter that reports isMasked hides it even when the root check passes.
        return (!it.module.onRoot() || KAppUtils.getEnvType().hasUniqueBitmap()) && !it.get(
            MaskFilter::class.java,
            "fx_mask"
        )
            .isMasked()
    }
}
