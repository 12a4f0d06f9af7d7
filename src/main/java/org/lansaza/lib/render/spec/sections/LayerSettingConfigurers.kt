/*
 * Holds builder blocks for layer settings, each a lambda with a ModuleSettingBuilder receiver that
 * sets type, title, default and icon once it is applied to a setting. The effect blocks add two
 * gates. availableWhen checks that the module is an OverlapLayerModule. visibleWhen reads the
 * chosen LayerFx under the "config_fx" key, so the colour and radius settings depend on that key
 * holding the effect choice.
 */
package org.lansaza.lib.render.spec.sections

import lib.core.res.R
import org.lansaza.lib.options.LayerFx
import org.lansaza.lib.options.Location
import org.lansaza.lib.render.OverlapLayerModule
import org.lansaza.lib.render.spec.model.ModuleSetting.ModuleSettingBuilder
import org.lansaza.lib.render.spec.model.ModuleSettingType

/**
 * Which stored location the layer's children read.
 */
internal val LocationSettingConfigurer: ModuleSettingBuilder<Location>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_layer_location)
    defaultValue(Location.LOC1)
    icon(R.drawable.ic_location)
}

/**
 * Time zone id the layer's children use; empty for the device's own.
 */
internal val TimezoneSettingConfigurer: ModuleSettingBuilder<String>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_layer_timezone)
    defaultValue("")
    icon(R.drawable.ic_timezone)
}

/**
 * Effects exist only on overlap layers; the colour and radius settings show for effects that use
 * them.
 */
internal val FxSettingConfigurer: ModuleSettingBuilder<LayerFx>.() -> Unit = {
    type(ModuleSettingType.OPTION)
    title(R.string.editor_settings_layer_fx)
    defaultValue(LayerFx.NONE)
    icon(R.drawable.ic_texture)
    availableWhen { it is OverlapLayerModule }
}

/**
 * Shown only while the effect stored under config_fx has a foreground colour; the background block
 * below follows the same pattern with hasBgColor.
 */
internal val FxForegroundColorConfigurer: ModuleSettingBuilder<String>.() -> Unit = {
    type(ModuleSettingType.COLOR)
    title(R.string.editor_settings_layer_fx_fcolor)
    defaultValue("#FFFFFFFF")
    icon(R.drawable.ic_color)
    availableWhen { it is OverlapLayerModule }
    visibleWhen { it.get(LayerFx::class.java, "config_fx").hasFgColor() }
}

internal val FxBackgroundColorConfigurer: ModuleSettingBuilder<String>.() -> Unit = {
    type(ModuleSettingType.COLOR)
    title(R.string.editor_settings_layer_fx_bcolor)
    defaultValue("#FF000000")
    icon(R.drawable.ic_color)
    availableWhen { it is OverlapLayerModule }
    visibleWhen { it.get(LayerFx::class.java, "config_fx").hasBgColor() }
}

/**
 * Accepts 0 to 100 and moves in steps of 10, so ten steps from 0 reach the upper limit, and a
 * value such as 105 fails the validator. Shown only when the chosen effect has a radius.
 */
internal val FxRadiusConfigurer: ModuleSettingBuilder<Int>.() -> Unit = {
    type(ModuleSettingType.NUMBER)
    title(R.string.editor_settings_fx_shadow_blur)
    defaultValue(0)
    icon(R.drawable.ic_blur)
    validator { _, value -> value in 0..100 }
    step(10)
    availableWhen { it is OverlapLayerModule }
    visibleWhen { it.get(LayerFx::class.java, "config_fx").hasRadius() }
}
