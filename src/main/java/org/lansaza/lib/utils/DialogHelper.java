/*
 * Wraps an AlertDialog.Builder whose setters pass straight through and return this. show adds an
 * OK button when no items were set, then shows the dialog. In show-once mode the key is recorded
 * in the "dialogs" preferences before showing, so a later show with that key returns null even if
 * the first dialog was dismissed unseen.
 */
package org.lansaza.lib.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;

/**
 * Builds the editor's simple dialogs: a title, a message or a list, and an OK button. A dialog
 * can be shown once only: once shown, its key is stored and later builds show nothing.
 */
public class DialogHelper {

    private static final String PREFS_NAME = "dialogs";

    public enum DismissMode {
        ALWAYS,
        SHOW_ONCE
    }

    private final Context context;
    private final AlertDialog.Builder builder;
    /**
     * ALWAYS is the default, and in that mode preferences are never read or written.
     */
    private DismissMode dismissMode = DismissMode.ALWAYS;
    private String dismissKey;
    private boolean hasItems = false;

    private DialogHelper(@NonNull Context context) {
        this.context = context;
        this.builder = new AlertDialog.Builder(context);
    }

    public static DialogHelper create(@NonNull Context context) {
        return new DialogHelper(context);
    }

    public static DialogHelper newBuilder(@NonNull Context context) {
        return create(context);
    }

    public DialogHelper setTitle(@StringRes int title) {
        builder.setTitle(title);
        return this;
    }

    public DialogHelper setTitle(CharSequence title) {
        builder.setTitle(title);
        return this;
    }

    public DialogHelper setMessage(@StringRes int message) {
        builder.setMessage(message);
        return this;
    }

    public DialogHelper setMessage(CharSequence message) {
        builder.setMessage(message);
        return this;
    }

    /**
     * Choosing an item calls the listener with its index and closes the dialog.
     */
    public DialogHelper setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        builder.setItems(items, listener);
        // This flag makes show leave out the OK button, because choosing an item closes the
        // dialog.
        hasItems = true;
        return this;
    }

    /**
     * The key is read only in SHOW_ONCE mode, and two dialogs sharing a key count as one.
     */
    public DialogHelper setDismissMode(DismissMode mode, String key) {
        this.dismissMode = mode;
        this.dismissKey = key;
        return this;
    }

    /**
     * @return the dialog shown, or null when a show-once dialog was already shown before
     */
    @Nullable
    public AlertDialog show() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (dismissMode == DismissMode.SHOW_ONCE) {
            if (prefs.getBoolean(dismissKey, false)) {
                return null;
            }
            // The flag is written before the dialog shows; apply writes to disk asynchronously,
            // but later reads in this process see the value at once.
            prefs.edit().putBoolean(dismissKey, true).apply();
        }
        if (!hasItems) {
            // A null listener makes OK simply dismiss the dialog.
            builder.setPositiveButton(android.R.string.ok, null);
        }
        return builder.show();
    }
}
