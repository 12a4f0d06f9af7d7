/*
 * Decides whether the filter-amount setting applies by reading the stored background type and
 * filter from the setting context; invoke forwards to isAmountFilterAvailable so the object can be
 * passed wherever a predicate on the context is expected.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.BackgroundType
import org.lansaza.lib.options.BitmapColorFilter
import org.lansaza.lib.render.spec.model.ModuleSettingContext

/**
 * Checks whether the amount filter is available
 */
object AmountFilterAvailableCheck : (ModuleSettingContext) -> Boolean {
    override fun invoke(context: ModuleSettingContext): Boolean {
        return AmountFilterAvailableCheck.isAmountFilterAvailable(context)
    }

    /**
     * True only when the background is an image and the chosen filter reports an amount; because
     * && stops at the first false, the filter entry is not read for other background types.
     */
    fun isAmountFilterAvailable(context: ModuleSettingContext): Boolean {
        return context.get(BackgroundType::class.java, "background_type") == BackgroundType.IMAGE
                && context.get(BitmapColorFilter::class.java, "background_filter").hasAmount()
    }
}
