/*
 * Lists the activities that answer the create-shortcut action. A tap starts the chosen one for a
 * result instead of storing it, and onActivityResult stores the returned shortcut intent through
 * setValue.
 */
package org.lansaza.lib.editor.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Picks a shortcut for a touch action: the chosen app creates it, and the intent it returns is
 * stored with the shortcut's name as its label.
 */
public class TimePickerDialog extends DefaultPickerDialog {

    private static final int REQUEST_SHORTCUT = 2;

    @Override
    protected List<Intent> loadIntents(PackageManager pm) {
        return queryIntents(pm, new Intent(Intent.ACTION_CREATE_SHORTCUT));
    }

    @Override
    protected void onIntentPicked(Intent intent) {
        startActivityForResult(intent, REQUEST_SHORTCUT);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Other request codes, a cancelled result or missing data leave the editor open and
        // unchanged.
        if (requestCode != REQUEST_SHORTCUT || resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        Intent shortcut = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // When the result carries no shortcut intent, nothing is stored and the screen stays open.
        if (shortcut != null) {
            shortcut.putExtra(EXTRA_LABEL, data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
            setValue(shortcut.toUri(Intent.URI_INTENT_SCHEME));
        }
    }
}
