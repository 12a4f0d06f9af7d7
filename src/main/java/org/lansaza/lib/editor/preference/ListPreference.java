/*
 * Preference row that picks one value, or several, of an enum through a MaterialDialog list.
 * setEnumClass fills index-aligned lists of labels and value names, filtered by the editor lock
 * state, and setEntry adds or removes single options. The two lists must keep the same length and
 * order, because a dialog index chosen from labels is read back from values. Single mode stores
 * the chosen name and multi mode stores a JSON array of names; the shown text is rebuilt from the
 * stored value through the enum class. Formulas and globals apply only in single mode.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonArray;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

import org.lansaza.lib.R;
import org.lansaza.lib.KLog;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.utils.EnumOptionUtils;
import org.lansaza.lib.utils.OptionLabel;
import org.lansaza.lib.utils.StringUtils;

/**
 * A {@link BasePreferenceView} that enables pick/set a value using a list-based Dialog picker.
 * It acts as a title container for selectors.
 */
@SuppressLint("ViewConstructor")
public final class ListPreference extends BasePreferenceView<ListPreference> {

    /**
     * Placeholder class meaning no enum has been set; while it is current, getDisplayValue shows
     * the raw stored string.
     */
    public enum DefaultList {UNKNOWN}

    private static final String TAG = KLog.tagFor(ListPreference.class);

    /**
     * Dialog labels; entry i describes values entry i.
     */
    private final LinkedList<CharSequence> labels = new LinkedList<>();
    private String enumClassName = ListPreference.DefaultList.class.getName();
    private final LinkedList<CharSequence> values = new LinkedList<>();
    private boolean multiSelect = false;
    private boolean disabled = false;
    private TextView valueView = findViewById(R.id.value);

    public ListPreference(@NonNull BasePrefFragment parent, @NonNull String key) {
        super(parent, key);
    }

    /**
     * which indexes the labels as shown, so values.get(which) is the matching name.
     */
    private void onSingleSelected(MaterialDialog dialog, View view, int which, CharSequence text) {
        setValue(values.get(which));
    }

    /**
     * The selection is stored as a JSON array of value names. Indices are read from dialog.getSelectedIndices()
     * rather than the which argument. A null result stores an empty array.
     */
    private boolean onMultiSelected(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
        // Because of alwaysCallMultiChoiceCallback this runs on every toggle, so the value is
        // saved as boxes are checked. For example, checking 0 and 2 of [A, B, C] stores ["A","C"].
        // Returning true accepts the change.
        JsonArray array = new JsonArray();
        Integer[] selected = dialog.getSelectedIndices();
        if (selected != null) {
            for (int index : selected) {
                array.add(new JsonPrimitive(values.get(index).toString()));
            }
        }
        setValue(array);
        return true;
    }

    @Override
    public boolean allowsFormula() {
        return !multiSelect;
    }

    /**
     * A global also needs a GlobalType named after the enum's simple class name.
     */
    @Override
    public boolean allowsGlobal() {
        return !multiSelect && getGlobalType() != null;
    }

    private void showMultiDialog() {
        ArrayList<Integer> preSelected = new ArrayList<>();
        // Each stored value is preselected by matching its name case-insensitively against values,
        // taking the first match. Null values, and stored names missing from the list, select
        // nothing.
        for (Object value : getEnumSetValue((Class) EnumOptionUtils.getEnumClass(enumClassName))) {
            if (value != null) {
                for (int i = 0; i < values.size(); i++) {
                    if (values.get(i).toString().equalsIgnoreCase(value.toString())) {
                        preSelected.add(i);
                        break;
                    }
                }
            }
        }
        Integer[] selectedItems = preSelected.toArray(new Integer[preSelected.size()]);
        new MaterialDialog.Builder(getContext())
                .title(getTitle())
                .positiveText(android.R.string.ok)
                .items(labels.toArray(new CharSequence[labels.size()]))
                .itemsCallbackMultiChoice(selectedItems, this::onMultiSelected)
                .alwaysCallMultiChoiceCallback()
                .show();

    }

    private void showSingleDialog() {
        new MaterialDialog.Builder(getContext())
                .title(getTitle())
                .itemsCallback(this::onSingleSelected)
                .items(labels.toArray(new CharSequence[labels.size()]))
                .show();
    }

    /**
     * Appends the option's name and label when select is true and the name is absent, and removes
     * both at the same index when select is false and the name is present. Every other case
     * changes nothing. An added option must implement OptionLabel or the cast throws. Nothing is
     * redrawn.
     */
    public ListPreference setEntry(@NonNull Enum<? extends Enum> option, boolean select) {
        String name = option.toString();
        int index = values.indexOf(name);
        if (select && index < 0) {
            values.add(name);
            labels.add(((OptionLabel) option).label(getContext()));
        } else if (!select && index >= 0) {
            values.remove(index);
            labels.remove(index);
        }
        return this;
    }


    /**
     * Rebuilds both lists from the enum, filtered by isEditorLocked(), so entries that setEntry
     * made earlier are dropped. Call setEntry after this.
     */
    public ListPreference setEnumClass(Class<? extends Enum> enumClass) {
        this.enumClassName = enumClass.getName();
        this.labels.clear();
        Collections.addAll(labels, EnumOptionUtils.getLabelsFiltered(getContext(), this.enumClassName, isEditorLocked()));
        this.values.clear();
        Collections.addAll(values, EnumOptionUtils.getNamesFiltered(this.enumClassName, isEditorLocked()));
        invalidate();
        return this;
    }

    /**
     * A disabled list shows its value dimmed and opens no choice.
     */
    public ListPreference setDisabled(boolean disabled) {
        this.disabled = disabled;
        setActionEnabled(R.id.value, !disabled);
        return this;
    }

    public ListPreference setMultiSelect(boolean allow) {
        this.multiSelect = allow;
        invalidate();
        return this;
    }

    @Override
    protected CharSequence getDisplayValue() {
        // An unresolvable class name only logs a warning and falls through to the raw stored
        // string.
        Class enumClass = EnumOptionUtils.getEnumClass(enumClassName);
        if (enumClass == null) {
            KLog.warn(TAG, "Unable to convert to Enum class: " + enumClassName);
        }
        if (enumClass != null && !DefaultList.class.equals(enumClass)) {
            // Multi mode joins the values with ", ": labelled values use their label and others go
            // through StringUtils.capitalize. An empty selection shows the action_none string.
            if (multiSelect) {
                StringBuilder builder = new StringBuilder();
                for (Object value : getEnumSetValue(enumClass)) {
                    if (builder.length() > 0) {
                        builder.append(", ");
                    }
                    if (value instanceof OptionLabel) {
                        builder.append(((OptionLabel) value).label(getContext()));
                    } else if (value != null) {
                        builder.append(StringUtils.capitalize(value.toString()));
                    }
                }
                return TextUtils.isEmpty(builder.toString()) ?
                        getResources().getString(R.string.action_none) :
                        builder.toString();
            } else {
                // If the stored value does not resolve to an enum constant, the raw string is
                // shown.
                Enum value = getEnumValue(enumClass);
                if (value instanceof OptionLabel) {
                    return ((OptionLabel) value).label(getContext());
                } else if (value != null) {
                    return StringUtils.capitalize(value.toString());
                }
            }
        }
        return getStringValue();
    }

    @Override
    protected String getFormulaTip() {
        // For example, values [LEFT, RIGHT] give "<tip text>: LEFT, RIGHT". An empty list gives no
        // tip.
        if (values.size() > 0) {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < values.size(); i++) {
                sb.append(i > 0 ? ", " + values.get(i) : values.get(i));
            }
            return String.format("%s: %s",
                    getResources().getString(R.string.editor_text_formula_return_enum),
                    sb.toString());
        }
        return "";
    }

    @Override
    public void invalidate() {
        if (valueView != null) {
            valueView.setText(getDisplayValue());
        }
        super.invalidate();
    }

    @Override
    protected void onActionClicked(int id) {
        // A disabled row opens nothing; otherwise multiSelect, read at click time, chooses the
        // dialog.
        if (labels != null && !disabled) {
            if (multiSelect) {
                showMultiDialog();
            } else {
                showSingleDialog();
            }
        }
    }

    @Override
    protected void onGlobalClick() {
        showVarPicker(getGlobalType());
    }

    /**
     * Upper-cases the text after the last dot of the class name. For example, the nested
     * DefaultList yields "LISTPREFERENCE$DEFAULTLIST", and a name with no matching GlobalType
     * constant returns null.
     */
    @Nullable
    private GlobalType getGlobalType() {
        String name = enumClassName.substring(enumClassName.lastIndexOf('.') + 1).toUpperCase();
        try {
            return GlobalType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
