/*
 * A preference row that picks one value from a fixed map of keys to labels. setOptions splits the
 * map into two parallel arrays, and getDisplayValue shows the label of the stored key. The list
 * dialog shows the labels and stores the key at the chosen index. Formulas are not allowed;
 * globals are, limited to list globals.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.Map;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.utils.DialogHelper;

@SuppressLint("ViewConstructor")
public final class ListPreference2 extends BasePreferenceView<ListPreference2> {

    /**
     * keys and labels are parallel, so labels[i] is shown for keys[i]. Both start empty, which
     * gives an empty dialog until setOptions is called.
     */
    String[] keys = new String[0];
    String[] labels = new String[0];
    private TextView valueView;

    public ListPreference2(@NonNull BasePrefFragment prefFragment, @NonNull String key) {
        super(prefFragment, key);
        valueView = findViewById(R.id.value);
    }

    @Override
    public boolean allowsFormula() {
        return false;
    }

    @Override
    public boolean allowsGlobal() {
        return true;
    }

    public ListPreference2 setOptions(Map<String, String> options) {
        // Both arrays are read from the same map, so key i and label i come from the same entry.
        this.keys = options.keySet().toArray(new String[options.size()]);
        this.labels = options.values().toArray(new String[options.size()]);
        invalidate();
        return this;
    }

    @Override
    protected CharSequence getDisplayValue() {
        String value = getStringValue();
        // A stored value that is empty or matches no key is shown as the raw string.
        if(!TextUtils.isEmpty(value)) {
            for( int i = 0; i < keys.length; i++ ) {
                if( keys[i].equals(value) ) {
                    return labels[i];
                }
            }
        }
        return getStringValue();
    }

    @Override
    public void invalidate() {
        if (valueView != null) {
            valueView.setText(getDisplayValue());
        }
        super.invalidate();
    }

    @Override
    protected void onActionClicked(int aActionId) {
        showListDialog();
    }

    private void showListDialog() {
        DialogHelper.create(getContext())
                .setTitle(getTitle())
                .setItems(labels, this::onItemChosen)
                .show();
    }

    private void onItemChosen(DialogInterface dialog, int item) {
        // The key is trimmed before storing, so whitespace around a map key is not saved.
        setValue(keys[item].trim());
    }

    @Override
    protected void onGlobalClick() {
        showVarPicker(GlobalType.LIST);
    }
}
