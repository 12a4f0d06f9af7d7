/*
 * Manages restore-point files for the edited preset in an app-private editor folder, with one
 * subfolder per non-default variant. Files are named preset.<millis>.<a|m>.json and listed in
 * reverse name order, so index 0 is the newest. Saving trims the list and loading opens a file by
 * index. The files' modification times are compared with the stored config's timestamp to decide
 * whether a backup is newer or stale.
 */
package org.lansaza.lib.editor;

import android.annotation.SuppressLint;
import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.lansaza.lib.R;
import org.lansaza.lib.AppSettings;
import org.lansaza.lib.KContext;
import org.lansaza.lib.KLog;
import org.ocpsoft.prettytime.PrettyTime;

class PresetBackups {

    /**
     * Upper bound on kept restore points; getRestoreFile deletes the entries beyond it.
     */
    private static final int MAX_FILES = 10;

    private static final String TAG = KLog.tagFor(PresetBackups.class);

    private PresetBackups() {
    }

    /**
     * Deletes each listed backup from index MAX_FILES on, before the new file exists; with 12
     * files, indexes 10 and 11, the two oldest, go. The new name carries the current time and m
     * when forced.
     */
    static File getRestoreFile(Context context, KContext.RenderState state, boolean force) {
        File[] files = listBackups(context, state);
        if (files.length > MAX_FILES) {
            for (int i = MAX_FILES; i < files.length; i++) {
                files[i].delete();
            }
        }
        return new File(getEditorDir(context, state), buildFileName(state, force));
    }

    /**
     * Removes backups whose modification time is at or after the stored config's timestamp,
     * leaving only older ones.
     */
    static void pruneOld(Context context, KContext.RenderState state) {
        File[] files = listBackups(context, state);
        long configTs = AppSettings.getInstance(context).getConfigTimestamp(state);
        for (File file : files) {
            if (lastModified(file) >= configTs) {
                file.delete();
            }
        }
    }

    /**
     * Variant index 0 uses the base folder. Other variants get a subfolder named from the id
     * padded to ten digits (42 gives 0000000042), or, when the id is 0, n plus the variant id
     * padded to nine digits (7 gives n000000007). If the subfolder cannot be created, the base
     * folder is used.
     */
    @SuppressLint("DefaultLocale")
    private static File getEditorDir(Context context, KContext.RenderState state) {
        File targetDir = context.getDir("editor", Context.MODE_PRIVATE);
        if (state.getVariantIndex() != 0) {
            String dirName = state.getIdValue() != 0
                    ? String.format("%010d", state.getIdValue())
                    : String.format("n%09d", state.getVariantIdValue());
            File editorDir = new File(targetDir, dirName);
            if (!editorDir.exists() && !editorDir.mkdir()) {
                return targetDir;
            }
            return editorDir;
        }
        return targetDir;
    }

    /**
     * Reverse natural order of the paths puts larger timestamps first, as long as the names have
     * the same number of digits.
     */
    private static File[] listBackups(Context context, KContext.RenderState state) {
        File[] files = getEditorDir(context, state).listFiles((dir, name) -> isPresetFile(dir, name));
        Arrays.sort(files, Collections.reverseOrder());
        return files;
    }

    /**
     * Builds one label per backup in list order, from the manual or auto text and a relative time
     * taken from the file's modification time.
     */
    static String[] getRestoreLabels(Context context, KContext.RenderState state) {
        File[] files = listBackups(context, state);

        String[] labels = new String[files.length];
        PrettyTime formatter = new PrettyTime();
        formatter.setReference(new Date(System.currentTimeMillis()));

        for (int i = 0; i < files.length; i++) {
            labels[i] = String.format("%s %s",
                    isManual(files[i]) ? context.getString(R.string.editor_dialog_restore_manual) : context.getString(R.string.editor_dialog_restore_auto),
                    formatter.format(new Date(lastModified(files[i]))));
        }
        return labels;
    }

    @SuppressLint("DefaultLocale")
    private static String buildFileName(KContext.RenderState state, boolean manual) {
        // The render state is not part of the file name
        return String.format("preset.%s.%s.json",
                System.currentTimeMillis(),
                manual ? "m" : "a");
    }

    private static long lastModified(File file) {
        return file == null ? 0 : file.lastModified();
    }

    /**
     * Returns null when the position is past the end of the list or the file cannot be opened.
     */
    static InputStream openBackup(Context context, KContext.RenderState state, int position) {
        File[] files = listBackups(context, state);
        if (files.length > position) {
            try {
                return new FileInputStream(files[position]);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Reads the third dot-separated part: preset.123.m.json splits into preset, 123, m and json,
     * so it counts as manual.
     */
    private static boolean isManual(File file) {
        if (file == null) {
            return false;
        }
        String[] parts = file.getName().split("\\.");
        if (parts.length < 3) {
            return false;
        }
        try {
            return parts[2].equalsIgnoreCase("m");
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean isPresetFile(File dir, String fileName) {
        if (fileName == null) {
            return false;
        }
        if (!fileName.startsWith("preset")) {
            return false;
        }
        return fileName.endsWith(".json");
    }

    /**
     * Compares the newest backup's modification time with the stored config's timestamp; with no
     * backups the time counts as 0.
     */
    static boolean hasNewerState(Context context, KContext.RenderState state) {
        long configTs = AppSettings.getInstance(context).getConfigTimestamp(state);
        File[] files = listBackups(context, state);
        long restoreTs = files.length > 0 ? lastModified(files[0]) : 0;
        if (restoreTs > configTs) {
            KLog.info(TAG, "Loading state as more recent than on screen copy: %d > %d", restoreTs / 1000, configTs / 1000);
            return true;
        }
        return false;
    }
}
