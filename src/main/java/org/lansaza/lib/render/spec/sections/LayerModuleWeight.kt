/*
 * Gives every module, including null, HIGH section weight, since the argument is ignored.
 */
package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.spec.model.ModuleSectionWeight

internal val LayerModuleWeight: (RenderModule?) -> ModuleSectionWeight =
    {
        ModuleSectionWeight.HIGH
    }
