/*
 * Replaces the launcher query with a scan of every installed package's activities, keeping the
 * exported ones; storing and saving come from DefaultPickerDialog.
 */
package org.lansaza.lib.editor.dialogs;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks any exported activity of an installed app for a touch action to launch.
 */
public class ListPickerDialog extends DefaultPickerDialog {

    @Override
    protected List<Intent> loadIntents(PackageManager pm) {
        List<Intent> result = new ArrayList<>();
        for (PackageInfo pkg : pm.getInstalledPackages(PackageManager.GET_ACTIVITIES)) {
            // Packages with no activities give null here and are skipped.
            if (pkg.activities == null) {
                continue;
            }
            for (ActivityInfo info : pkg.activities) {
                if (info.exported) {
                    // The class name after the label tells apart several activities of one app.
                    result.add(new Intent(Intent.ACTION_MAIN)
                            .setClassName(info.packageName, info.name)
                            .putExtra(EXTRA_LABEL, info.loadLabel(pm) + " (" + info.name + ")"));
                }
            }
        }
        return result;
    }
}
