/*
 * Validates percent values for settings such as the filter amount; invoke forwards to
 * isValidPercent, which ignores the context.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.spec.model.ModuleSettingContext

/**
 * Check if the given percent value is valid
 */
object ValidPercentCheck : (ModuleSettingContext, Int) -> Boolean {
    override fun invoke(context: ModuleSettingContext, value: Int): Boolean {
        return ValidPercentCheck.isValidPercent(context, value)
    }

    /**
     * The bounds are inclusive: 0 and 100 pass, while -1 and 101 fail.
     */
    fun isValidPercent(context: ModuleSettingContext, value: Int): Boolean {
        return (value in 0..100)
    }
}
