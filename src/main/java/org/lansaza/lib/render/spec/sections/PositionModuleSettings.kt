/*
 * Provides the position section's visibility check and builder blocks for anchor, offsets and left
 * and right padding. Each block gates itself on the module. The anchor needs gravity, the offsets
 * need hasOffset, and padding on a RootLayerModule needs the environment type from KAppUtils to
 * allow root padding.
 */
package org.lansaza.lib.render.spec.sections

import library.core.resources.R
import org.lansaza.lib.KAppUtils
import org.lansaza.lib.options.AnchorMode
import org.lansaza.lib.render.RenderModule
import org.lansaza.lib.render.RootLayerModule
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * Modules without padding, anchor and offset controls do not list the section.
 */
internal val positionVisibility: (RenderModule) -> Boolean = { it.hasPositionControls() }

/**
 * Only modules placed by gravity in their parent have an anchor.
 */
internal val anchorSetting: ModuleSettingBuilder<AnchorMode>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_anchor)
    defaultValue(AnchorMode.CENTER)
    icon(R.drawable.ic_position)
    availableWhen { it.hasGravity() }
}

/**
 * Shown only for modules whose hasOffset is true; the Y offset below shares the same gate, so both
 * offsets appear or disappear together.
 */
internal val offsetXSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_offset_x)
    defaultValue(0)
    icon(R.drawable.ic_center_x)
    availableWhen { it.hasOffset() }
}

internal val offsetYSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_offset_y)
    defaultValue(0)
    icon(R.drawable.ic_center_y)
    availableWhen { it.hasOffset() }
}

/**
 * Same rules as the top and bottom padding.
 */
internal val paddingLeftSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_padding_left)
    defaultValue(0)
    icon(R.drawable.ic_margin)
    validator { _, value -> value >= 0 }
    enabledWhen { !it.module.onRoot() || it.getFloat("position_padding_left") != 0f }
    availableWhen { it !is RootLayerModule || KAppUtils.getEnvType().hasRootPadding() }
    maxValue(25)
}

/**
 * Accepts 0 or more, up to a maxValue of 25. On a module placed on the root, it is disabled while
 * the stored right padding is 0 and enabled once that value is nonzero; for example, a saved 8
 * keeps it editable.
 */
internal val paddingRightSetting: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_padding_right)
    defaultValue(0)
    icon(R.drawable.ic_margin)
    validator { _, value -> value >= 0 }
    enabledWhen { !it.module.onRoot() || it.getFloat("position_padding_right") != 0f }
    availableWhen { it !is RootLayerModule || KAppUtils.getEnvType().hasRootPadding() }
    maxValue(25)
}
