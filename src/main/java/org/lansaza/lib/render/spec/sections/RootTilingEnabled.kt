package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.KAppUtils
import org.lansaza.lib.render.spec.model.ModuleSettingContext

// Only on the root module and when the environment supports tiling
internal val RootTilingEnabled: (ModuleSettingContext) -> Boolean =
    { m ->
        m.module.onRoot() && KAppUtils.getEnvType().hasTiling()
    }
