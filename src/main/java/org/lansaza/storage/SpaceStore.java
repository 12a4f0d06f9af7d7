package org.lansaza.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;

import org.lansaza.config.EnvConfig;

/**
 * The private folder of one preset space (its config id), where the editor keeps the files that
 * belong to the space, such as its preview.
 */
public class SpaceStore {

    private final String configId;

    private SpaceStore(@NonNull String configId) {
        this.configId = configId;
    }

    public static SpaceStore getInstance(@NonNull EnvConfig space) {
        return new SpaceStore(space.configId());
    }

    public File getDirectory(@NonNull Context context) {
        return new File(new File(context.getFilesDir(), "spaces"), configId);
    }

    /**
     * The named file of the space's folder; with create set, the folder is made when missing.
     */
    public File getFile(@NonNull Context context, @NonNull String name, boolean create) {
        File dir = getDirectory(context);
        if (create) {
            dir.mkdirs();
        }
        return new File(dir, name);
    }
}
