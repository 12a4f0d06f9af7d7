/*
 * Adds list rows for feature-filter chips, action buttons and pack headers. It also derives a
 * pack's install status from its type alone, without checking the device.
 */
package org.lansaza.lib.loader.data

import androidx.annotation.IdRes
import androidx.annotation.StringRes
import org.lansaza.config.variants.PresetVariant

/**
 * The chips that filter the list's presets of a variant by what they use.
 */
class FeatureFilterEntry(private val variant: PresetVariant) : Item() {
    /**
     * The variant whose presets the chips filter.
     */
    fun getVariant(): PresetVariant = variant
}

/**
 * A button row; a click hands [actionId] to the loader.
 */
data class ActionButtonsItem(@IdRes val actionId: Int, @StringRes val label: Int) : Item()

/**
 * Heads the presets of an app's pack.
 */
data class PackHeaderItem(val pack: APKPresetPack) : Item()

/**
 * Whether a pack's presets are on the device, and whether it can be had.
 */
class PackStatus(val isInstalled: Boolean, val isAvailable: Boolean)

/**
 * A featured pack is offered for install (when it names its app); every other pack is on the
 * device.
 */
val PresetPack.status: PackStatus
    get() = if (this is FeaturedPresetPack) PackStatus(false, name.isNotEmpty()) else PackStatus(true, true)
