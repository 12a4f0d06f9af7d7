/*
 * Pairs each build kind with the preset variant of the same name, which presetVariant returns.
 */
package org.lansaza.config.variants

/**
 * The kind of app a build is, and the preset variant it draws.
 */
enum class VariantType(val presetVariant: PresetVariant) {
    lockscreen(PresetVariant.lockscreen),
    wallpaper(PresetVariant.wallpaper),
    widget(PresetVariant.widget),
    watchface(PresetVariant.watchface)
}
