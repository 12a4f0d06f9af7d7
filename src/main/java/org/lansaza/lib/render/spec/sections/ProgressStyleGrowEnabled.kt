package org.lansaza.lib.render.spec.sections

import org.lansaza.lib.options.ProgressMode
import org.lansaza.lib.options.ProgressStyle
import org.lansaza.lib.render.spec.model.ModuleSettingContext

// True when the progress mode supports growth for the chosen style and a non-zero grow is set
internal fun ModuleSettingContext.isGrowEnabled(): Boolean {
    // The default grow of 0 turns this off even when the mode supports growth.
    return get(ProgressMode::class.java, "progress_mode")
        .hasGrowth(get(ProgressStyle::class.java, "style_style")) && getFloat("style_grow") != 0f
}
