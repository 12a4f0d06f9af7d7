/*
 * Configures the progress alignment option, an OPTION setting that defaults to
 * ProgressAlign.CENTER.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.ProgressAlign
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

internal fun ModuleSettingBuilder<ProgressAlign>.configureAlignSetting() {
    title(R.string.editor_settings_progress_align)
    type(ModuleSettingType.OPTION)
    defaultValue(ProgressAlign.CENTER)
    icon(R.drawable.ic_align)
    // Hidden unless the mode grows for the chosen style and style_grow is non-zero.
    visibleWhen { it.isGrowEnabled() }
}
