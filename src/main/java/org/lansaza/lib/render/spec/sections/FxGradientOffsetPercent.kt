/*
 * Accepts an offset percentage from 0 through 100, both ends included.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.spec.model.ModuleSettingContext

val FxGradientOffsetPercent: ModuleSettingContext.(Int) -> Boolean = {
    it in (0..100)
}
