/*
 * Preference row that stores an on/off state as a number, 1 for on and 0 for off, and shows it
 * with a Switch and an On/Off label. Any stored value above 0 counts as on. Toggles come from a
 * click on the row or from the switch itself. invalidate re-syncs the switch with its listener
 * detached. Formulas and switch globals are allowed.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.GlobalType;

/**
 * A {@link BasePreferenceView} that toggles a value on or off using a {@link Switch}.
 */
@SuppressLint("ViewConstructor")
public final class SwitchPreference extends BasePreferenceView<SwitchPreference> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {


    private TextView valueView = findViewById(R.id.value);
    private Switch switcher = findViewById(R.id.switcher);

    public SwitchPreference(@NonNull BasePrefFragment parent, @NonNull String key) {
        super(parent, key);
    }

    @Override
    public boolean allowsFormula() {
        return true;
    }

    @Override
    public boolean allowsGlobal() {
        return true;
    }

    @Override
    protected View createValueView(Context context) {
        return View.inflate(context, R.layout.kw_preference_switch, null);
    }

    @Override
    protected CharSequence getDisplayValue() {
        // For example, 0.5 shows On, while 0 and negative values show Off.
        return getFloatValue() > 0 ? "On" : "Off";
    }

    @Override
    public void invalidate() {
        // The listener is detached before setChecked, so the programmatic update does not reach
        // onCheckedChanged and call setValue and invalidate again.
        this.switcher.setOnCheckedChangeListener(null);
        if (valueView != null && switcher != null) {
            valueView.setText(getDisplayValue());
            switcher.setChecked(getFloatValue() > 0);
        }
        super.invalidate();
        this.switcher.setOnCheckedChangeListener(this);
    }

    @Override
    protected void onActionClicked(int id) {
        // Flips the stored value: 3 becomes 0 and -1 becomes 1.
        setValue(getFloatValue() > 0 ? 0 : 1);
    }

    @Override
    protected void onGlobalClick() {
        showVarPicker(GlobalType.SWITCH);
    }

    @Override
    public void onCheckedChanged(CompoundButton x, boolean isChecked) {
        // invalidate afterwards redraws the label and attaches the listener again.
        this.setValue(isChecked ? 1 : 0);
        invalidate();
    }
}
