/*
 * Models the work queued to the preset manager. Each IO request targets one space and fixes the
 * state published while it runs: LOADING for a load, RESTORING for a file read and SAVING for a
 * file write. An update request carries only flags and has no pending state.
 */
package org.lansaza.lib.presetmanager

import org.lansaza.config.SpaceId
import org.lansaza.lib.UpdateFlags

/**
 * A request queued to the preset manager; the pending state, if any, is published before it runs.
 */
sealed class PresetRequest(val pendingState: PresetManagerState? = null)

/**
 * A request that reads or writes the preset of one space.
 */
sealed class IoRequest(val spaceId: SpaceId, pendingType: PresetManagerStateType) :
    PresetRequest(PresetManagerState(pendingType)) {
    /**
     * Prints the runtime subclass name, for example FileWriteRequest(space: ...);
     * LoadPresetRequest overrides this to add the archive.
     */
    override fun toString(): String = "${javaClass.simpleName}(space: $spaceId)"
}

/**
 * Loads the preset of the space from the archive, or from the space's stored config when null.
 */
class LoadPresetRequest(spaceId: SpaceId, val archive: String?) :
    IoRequest(spaceId, PresetManagerStateType.LOADING) {
    override fun toString(): String = "LoadPresetRequest(space: $spaceId, archive: $archive)"
}

class FileReadRequest(spaceId: SpaceId) : IoRequest(spaceId, PresetManagerStateType.RESTORING)

class FileWriteRequest(spaceId: SpaceId) : IoRequest(spaceId, PresetManagerStateType.SAVING)

/**
 * Applies the flags to the active preset.
 */
class PresetUpdateRequest(val updateFlags: UpdateFlags) : PresetRequest()

/**
 * The space has no preset stored yet.
 */
class PresetNotConfiguredException(message: String) : Exception(message)
