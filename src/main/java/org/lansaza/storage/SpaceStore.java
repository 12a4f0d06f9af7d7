/*
 * Maps one preset space to its folder, spaces/<config id> under the app's files directory, and
 * gives out files inside that folder. getSpaces works the other way: it lists the existing folders
 * and rebuilds an EnvConfig from each folder name that matches CONFIG_ID. Folders named any other
 * way are skipped.
 */
package org.lansaza.storage;

import android.content.Context;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.lansaza.config.EnvConfig;

/**
 * The private folder of one preset space (its config id), where the editor keeps the files that
 * belong to the space, such as its preview.
 */
public class SpaceStore {

    /**
     * A config id, "<variant>_<index>.json", as the folders are named.
     */
    private static final Pattern CONFIG_ID = Pattern.compile("(\\w+)_(\\d+)\\.json");

    private final String configId;

    private SpaceStore(@NonNull String configId) {
        this.configId = configId;
    }

    public static SpaceStore getInstance(@NonNull EnvConfig space) {
        return new SpaceStore(space.configId());
    }

    public File getDirectory(@NonNull Context context) {
        // Only builds the path; the folder is not created here.
        return new File(new File(context.getFilesDir(), "spaces"), configId);
    }

    /**
     * The named file of the space's folder; with create set, the folder is made when missing.
     */
    public File getFile(@NonNull Context context, @NonNull String name, boolean create) {
        File dir = getDirectory(context);
        if (create) {
            // Creates the missing parents too. With create unset, the returned file may point into
            // a folder that does not exist.
            dir.mkdirs();
        }
        return new File(dir, name);
    }

    /**
     * The spaces that have a folder, by index; none before a first file is kept.
     */
    public static List<EnvConfig> getSpaces(@NonNull Context context) {
        List<EnvConfig> spaces = new ArrayList<>();
        // listFiles returns null when the spaces folder is missing or unreadable, and that gives
        // an empty list.
        File[] dirs = new File(context.getFilesDir(), "spaces").listFiles(File::isDirectory);
        if (dirs != null) {
            for (File dir : dirs) {
                Matcher matcher = CONFIG_ID.matcher(dir.getName());
                if (matcher.matches()) {
                    // The greedy \w+ runs to the last underscore, so "clock_dark_3.json" gives
                    // variant "clock_dark" and index 3. An index too long for an int makes
                    // parseInt throw.
                    spaces.add(new EnvConfig(matcher.group(1), Integer.parseInt(matcher.group(2))));
                }
            }
        }
        // List.sort is stable, so spaces with equal indexes keep the order listFiles returned.
        spaces.sort(Comparator.comparingInt(EnvConfig::getIndex));
        return spaces;
    }
}
