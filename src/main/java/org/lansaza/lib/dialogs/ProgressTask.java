/*
 * A background task that shows an indeterminate progress dialog with its message instead of a
 * toast, and dismisses the dialog when the task finishes or is cancelled. The dialog needs an
 * Activity, which is why the constructor requires one.
 */
package org.lansaza.lib.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import androidx.annotation.StringRes;

/**
 * A background task that shows its message in a progress dialog until it ends.
 */
public abstract class ProgressTask<Params, Progress, Result> extends ContextAsyncTask<Params, Progress, Result> {

    private ProgressDialog dialog;

    protected ProgressTask(Activity activity, @StringRes int message) {
        super(activity, message);
    }

    @Override
    protected void onPreExecute() {
        // Indeterminate and not cancelable, so the dialog stays up until dismissDialog runs.
        dialog = ProgressDialog.show(getContext(), null, getContext().getString(getMessage()), true, false);
    }

    @Override
    protected void onPostExecute(Result result) {
        super.onPostExecute(result);
        dismissDialog();
    }

    @Override
    protected void onCancelled(Result result) {
        super.onCancelled(result);
        dismissDialog();
    }

    private void dismissDialog() {
        // Guarded so that a dialog that was never created, or is already gone, is left alone.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
