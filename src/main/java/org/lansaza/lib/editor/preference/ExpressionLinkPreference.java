/*
 * A preference row that shows its stored value as a capitalised base name and opens the
 * FontIconListDialog editor when clicked. Globals are not allowed.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.dialogs.FontIconListDialog;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.utils.FileUtils;
import org.lansaza.lib.utils.StringUtils;

@SuppressLint("ViewConstructor")
public final class ExpressionLinkPreference extends BasePreferenceView<ExpressionLinkPreference> {

    private TextView valueView;

    public ExpressionLinkPreference(@NonNull BasePrefFragment prefFragment, @NonNull String key) {
        super(prefFragment, key);
        valueView = findViewById(R.id.value);
    }

    @Override
    public boolean allowsGlobal() {
        return false;
    }

    @Override
    protected CharSequence getDisplayValue() {
        String value = getStringValue();
        // A null value shows as an empty string. Any other value is first reduced by
        // FileUtils.getBaseName and then capitalised.
        if( value != null) {
            return StringUtils.capitalize(FileUtils.getBaseName(value));

        }
        return "";
    }

    @Override
    public void invalidate() {
        // There is no null check here, so this relies on the constructor having assigned valueView
        // before any invalidate.
        valueView.setText(getDisplayValue());
        super.invalidate();
    }

    @Override
    protected void onActionClicked(int aActionId) {
        openExpressionDialog();
    }

    /**
     * No extra arguments are added, so the dialog gets only what createEditorArgs puts into the
     * builder.
     */
    private void openExpressionDialog() {
        createEditorArgs(FontIconListDialog.class)
                .build()
                .start();
    }

}
