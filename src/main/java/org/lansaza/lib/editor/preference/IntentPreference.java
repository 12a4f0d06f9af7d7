/*
 * Preference row that shows the label carried by an intent and opens one of three picker dialogs
 * to choose a new one. The intent comes from an attached TouchEvent when one is set, and otherwise
 * from the stored string value parsed as an intent URI. Its org.lansaza.intent.label extra is the
 * text shown. pickerType picks the dialog class at click time. A TouchEvent also adds its
 * position, its module and a fixed pref key to the editor arguments.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.TextView;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.ActionBuilder;
import org.lansaza.lib.editor.ModuleEditorFragment;
import org.lansaza.lib.editor.dialogs.DefaultPickerDialog;
import org.lansaza.lib.editor.dialogs.ListPickerDialog;
import org.lansaza.lib.editor.dialogs.TimePickerDialog;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.render.TouchEvent;

/**
 * A {@link BasePreferenceView} that enables pick/set a value using a Dialog based picker.
 * It acts as a title container for the selected value.
 * <p>
 * It components use the <code>org.lansaza.intent.label</code> extra from the {@link Intent} instance
 * to provide with a nicer text description for the selected {@link Intent}
 */
@SuppressLint("ViewConstructor")
public final class IntentPreference extends BasePreferenceView<IntentPreference> {

    /**
     * Codes accepted by setPickerType. Any other value falls back to the list picker.
     */
    public static final int PICKER_TYPE_BASIC = 0;
    public static final int PICKER_TYPE_LIST = 1;
    public static final int PICKER_TYPE_TIME = 2;

    private int pickerType = PICKER_TYPE_BASIC;
    private TouchEvent touchEvent = null;
    private TextView valueView = findViewById(R.id.value);


    /**
     * Creates an IntentPreference
     *
     * @param settingsFragment the parent settings fragment
     * @param key              the preference key
     */
    public IntentPreference(BasePrefFragment settingsFragment, String key) {
        super(settingsFragment, key);
    }

    /**
     * Any exception while parsing the stored URI, including from a missing value, shows "None". A
     * TouchEvent whose intent fails to parse falls back to an empty Intent instead, and that
     * intent has no label extra, so null is returned rather than "None".
     */
    @Override
    protected CharSequence getDisplayValue() {
        try {
            Intent intent;
            if (touchEvent != null) {
                try {
                    intent = touchEvent.parseIntent();
                } catch (Exception e) {
                    intent = new Intent();
                }
            } else {
                intent = Intent.parseUri(getStringValue(), Intent.URI_INTENT_SCHEME);
            }
            return intent.getStringExtra("org.lansaza.intent.label");
        } catch (Exception e) {
            return "None";
        }
    }

    public IntentPreference setTouchEvent(TouchEvent event) {
        touchEvent = event;
        invalidate();
        return this;
    }

    @Override
    public void invalidate() {
        valueView.setText(getDisplayValue());
        super.invalidate();
    }

    /**
     * Chooses the dialog class from pickerType. For example, type 2 gives TimePickerDialog, and an
     * unknown value such as 5 gives ListPickerDialog.
     */
    private Class<? extends ModuleEditorFragment> getPickerFragmentClass() {
        switch (pickerType) {
            case PICKER_TYPE_BASIC:
                return DefaultPickerDialog.class;
            case PICKER_TYPE_LIST:
                return ListPickerDialog.class;
            case PICKER_TYPE_TIME:
                return TimePickerDialog.class;
        }
        return ListPickerDialog.class;
    }

    /**
     * Without a TouchEvent, only the arguments built for this key are sent. With one, the event's
     * position, the "intent" pref key and the event's module are added so the picker edits that
     * event. prepare() runs before start().
     */
    @Override
    protected void onActionClicked(int id) {
        ActionBuilder builder = createEditorArgs(getPickerFragmentClass());
        if (touchEvent != null) {
            builder.withInt("org.lansaza.args.editor.EVENT_INDEX", touchEvent.getPosition());
            builder.withString("org.lansaza.args.editor.PREF_KEY", "intent");
            builder.withModule(touchEvent.getModule());
        }
        builder.prepare().start();
    }

    /**
     * Only read at the next click; the shown value is not refreshed.
     */
    public IntentPreference setPickerType(int type) {
        pickerType = type;
        return this;
    }
}
