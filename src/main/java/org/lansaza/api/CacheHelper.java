/*
 * Resolves a named file inside a subfolder of the app's cache directory. It creates the subfolder
 * first, so a caller can write to the returned path directly.
 */
package org.lansaza.api;

import android.content.Context;

import java.io.File;

/**
 * Files in the app's cache folder
 */
public class CacheHelper {

    private CacheHelper() {
    }

    /**
     * @return the file with the given name in the given folder of the cache (the folder is made
     * when missing)
     */
    public static File getCacheFile(Context context, String folder, String name) {
        File dir = new File(context.getCacheDir(), folder);
        // The result of mkdirs is ignored. It returns false both when the folder already exists
        // and when it can't be made, and the File is returned either way.
        dir.mkdirs();
        return new File(dir, name);
    }
}
