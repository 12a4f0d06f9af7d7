/*
 * Uses the same logic as ShadowEnabledCondition and the color and distance variants, so any change
 * to the shadow visibility rule must be made in each of them.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.MaskFilter
import org.lansaza.lib.options.Shadow
import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object ShadowVisibleCondition {

    @JvmStatic
    fun isShadowVisible(it: ModuleSettingContext): Boolean {
        return it.get(Shadow::class.java, "fx_shadow") !=
                Shadow.NONE && !it.get(
            MaskFilter::class.java,
            "fx_mask"
        ).isMasked()
    }
}
