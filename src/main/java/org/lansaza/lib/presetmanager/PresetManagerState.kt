/*
 * Describes a preset manager's status as a plain value: a state type plus an optional message and
 * the update flags, which default to UpdateFlags.EMPTY.
 */
package org.lansaza.lib.presetmanager

import org.lansaza.lib.UpdateFlags

enum class PresetManagerStateType {
    NOT_INITIALIZED,
    LOADING,
    SAVING,
    RESTORING,
    READY,
    NO_PRESET,
    ERROR
}

/**
 * What the preset manager is doing; READY carries the flags that the last update applied, ERROR and
 * NO_PRESET a message.
 */
data class PresetManagerState(
    val type: PresetManagerStateType,
    val message: String? = null,
    val updateFlags: UpdateFlags = UpdateFlags.EMPTY
)
