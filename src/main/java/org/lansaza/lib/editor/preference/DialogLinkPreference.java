/*
 * A preference row that shows its stored value, optionally reformatted by a caller-supplied
 * ValueFormatter, and opens a caller-chosen list dialog when clicked. Both collaborators are set
 * through chained setters after construction. Until setDialogClass is called a click does nothing,
 * and until setFormatter is called the raw string is shown. Globals are not allowed.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.dialogs.BaseListDialog;
import org.lansaza.lib.editor.settings.BasePrefFragment;

/**
 * Preference used for open a link to a dialog
 */
@SuppressLint("ViewConstructor")
public final class DialogLinkPreference extends BasePreferenceView<DialogLinkPreference> implements View.OnClickListener {

    /**
     * Stays null until setDialogClass is called, and onActionClicked checks for that.
     */
    private Class<? extends BaseListDialog> dialogClass;

    private ValueFormatter formatter;

    private TextView valueView;

    public DialogLinkPreference(@NonNull BasePrefFragment prefFragment, @NonNull String key) {
        super(prefFragment, key);
        valueView = findViewById(R.id.value);
    }

    @Override
    protected boolean allowsGlobal() {
        return false;
    }

    public DialogLinkPreference setDialogClass(Class<? extends BaseListDialog> dialogClass) {
        this.dialogClass = dialogClass;
        return this;
    }

    public DialogLinkPreference setFormatter(ValueFormatter formatter) {
        this.formatter = formatter;
        return this;
    }

    @Override
    protected CharSequence getDisplayValue() {
        // The formatter receives the raw stored string, which may be null, and its result is shown
        // unchanged.
        return formatter != null ? formatter.format(getStringValue()) : getStringValue();
    }

    @Override
    public void invalidate() {
        // Skipped when invalidate runs before valueView is assigned.
        if (valueView != null) {
            valueView.setText(getDisplayValue());
        }
        super.invalidate();
    }

    @Override
    protected void onActionClicked(int aActionId) {
        if( this.dialogClass != null) {
            createEditorArgs(this.dialogClass)
                    .build()
                    .start();
        }
    }

    /**
     * Turns the stored string into the text that getDisplayValue returns for the row.
     */
    public interface ValueFormatter {
        String format(String value);
    }
}
