/*
 * Shows the shadow color setting only while fx_shadow is not Shadow.NONE and the fx_mask filter is
 * not masking, matching the other shadow checks.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.options.Shadow
import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object ShadowVisibleForColorCondition {

    @JvmStatic
    fun isShadowVisible(it: ModuleSettingContext): Boolean {
        return it.get(Shadow::class.java, "fx_shadow") !=
                Shadow.NONE && !it.get(
            MaskFilter::class.java,
            "fx_mask"
        ).isMasked()
    }
}
