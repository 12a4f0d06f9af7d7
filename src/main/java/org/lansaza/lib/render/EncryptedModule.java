package org.lansaza.lib.render;

import androidx.annotation.Nullable;

/**
 * A module whose settings are written encrypted when its preset is saved locked.
 */
public interface EncryptedModule {

    /**
     * @param info the info of the preset being written
     * @return the key the settings are encrypted with, or null to write them plain
     */
    @Nullable
    String getEncryptionKey(PresetInfo info);
}
