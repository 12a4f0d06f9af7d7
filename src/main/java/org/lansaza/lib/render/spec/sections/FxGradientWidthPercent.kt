/*
 * Accepts widths from 1 through 100, so zero fails, unlike the offset and center checks.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.spec.model.ModuleSettingContext

val FxGradientWidthPercent: ModuleSettingContext.(Int) -> Boolean = {
    it in 1..100
}
