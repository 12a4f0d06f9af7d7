/*
 * Shows a warning dialog when a required plugin package is not installed and opens its info page
 * if the user confirms. The preference flag is written when the dialog is shown.
 */
package org.lansaza.lib.utils;

import android.content.Context;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.lansaza.lib.AppIntents;
import org.lansaza.lib.EditorPrefs;
import org.lansaza.lib.R;

public class RequiredPluginDialog {

    private static void openPluginPage(Context context, MaterialDialog dialog, DialogAction which) {
        AppIntents.openUnreadInfo(context);
    }

    public static void showRequiredPluginDialog(@NonNull final Context context) {
        // Both the preference check and the installed-package check must pass.
        if (EditorPrefs.getInstance(context).shouldShowPluginWarn() && !AppUtils.isPackageInstalled(context, "org.lansaza.unread")) {
            // The flag is saved as soon as the dialog is shown, whichever button the user later
            // presses.
            EditorPrefs.getInstance(context).setUnreadPluginWarnShown(true);
            new MaterialDialog.Builder(context)
                    .title(R.string.dialog_warning_title)
                    .content(R.string.required_plugin_desc)
                    .negativeText(android.R.string.cancel)
                    .positiveText(android.R.string.ok)
                    .onPositive((dialog, which) -> openPluginPage(context, dialog, which))
                    .show();
        }
    }
}
