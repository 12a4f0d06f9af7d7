/*
 * An AsyncTask base that keeps the context it was created with for its subclasses. Just before the
 * background work starts, it shows a short toast of its message. A message id of 0 shows no toast.
 */
package org.lansaza.lib.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * A background task that keeps the context it was started from and tells the user, with a short
 * message, that it has started.
 */
public abstract class ContextAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    private final Context context;
    @StringRes
    private final int message;

    protected ContextAsyncTask(Context context, @StringRes int message) {
        this.context = context;
        this.message = message;
    }

    protected Context getContext() {
        return context;
    }

    @StringRes
    protected int getMessage() {
        return message;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // 0 is never a valid resource id, so it marks a task that has no message.
        if (message != 0) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        }
    }
}
