/*
 * Decides whether the filter-color setting applies, mirroring the amount check but asking the
 * chosen filter whether it has a color; invoke forwards to isColorFilterAvailable so the object
 * can serve as a context predicate.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.BackgroundType
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.render.spec.model.ModuleSettingContext

/**
 * Checks whether the color filter is available
 */
object ColorFilterAvailableCheck : (ModuleSettingContext) -> Boolean {
    override fun invoke(context: ModuleSettingContext): Boolean {
        return ColorFilterAvailableCheck.isColorFilterAvailable(context)
    }

    /**
     * Both conditions must hold: an image background and a filter that reports a color; for any
     * other background type the filter entry is never read, because && stops at the first false.
     */
    fun isColorFilterAvailable(context: ModuleSettingContext): Boolean {
        return context.get(BackgroundType::class.java, "background_type") == BackgroundType.IMAGE
                && context.get(BitmapColorFilter::class.java, "background_filter").hasColor()
    }
}
