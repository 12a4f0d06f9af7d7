/*
 * True when the fx_shadow value is anything but Shadow.NONE and the fx_mask filter is not masking.
 * The mask is only read once a shadow is set.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.options.Shadow
import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object ShadowEnabledCondition {

    @JvmStatic
    fun isShadowEnabled(it: ModuleSettingContext): Boolean {
        return it.get(Shadow::class.java, "fx_shadow") !=
                Shadow.NONE && !it.get(
            MaskFilter::class.java,
            "fx_mask"
        ).isMasked()
    }
}
