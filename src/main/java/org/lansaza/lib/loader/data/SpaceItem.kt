package org.lansaza.lib.loader.data

import androidx.annotation.StringRes
import org.lansaza.config.EnvConfig

/**
 * An entry of the list of spaces the user can pick a preset for: a section header or a space.
 */
sealed class SpaceItem

/**
 * Heads the spaces of one preset variant.
 */
data class SectionHeader(@StringRes val label: Int) : SpaceItem()

/**
 * A space and what its stored preset says of itself; a read-only one can't be edited.
 */
data class PresetSpace(
    val spaceId: EnvConfig,
    val label: String,
    val info: String,
    val hasConfig: Boolean,
    val styleUri: String,
    val readOnly: Boolean = false
) : SpaceItem()
