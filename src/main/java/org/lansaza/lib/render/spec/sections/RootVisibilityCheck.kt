/*
 * Allows a setting when the module has a parent, or, for a module with no parent, when its preset
 * style reports root visibility.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.spec.model.ModuleSettingContext

internal object RootVisibilityCheck : (ModuleSettingContext) -> Boolean {

    override fun invoke(context: ModuleSettingContext): Boolean {
        return context.module.parent != null || context.module.presetStyle.hasRootVisibility()
    }

}
