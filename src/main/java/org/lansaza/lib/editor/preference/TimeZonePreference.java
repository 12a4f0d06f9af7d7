/*
 * A preference row that stores a time zone ID, where an empty value stands for the default zone.
 * onActionClicked lists every Joda-Time zone ID in a single-choice dialog. It preselects the
 * stored zone or, failing that, the zone of the current date time. Picking a row stores its ID
 * through onSelection, and the neutral button stores an empty string through onClick. Formulas are
 * allowed and globals are not.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeZone;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.BasePrefFragment;

/**
 * Picks a Joda-Time zone ID from a single-choice list. When StringUtils.isEmpty holds for the stored value,
 * the default-timezone label is shown instead.
 */
@SuppressLint("ViewConstructor")
public final class TimeZonePreference extends BasePreferenceView<TimeZonePreference>
        implements MaterialDialog.SingleButtonCallback, MaterialDialog.ListCallbackSingleChoice {

    private TextView valueView;

    public TimeZonePreference(@NonNull BasePrefFragment aPrefFragment, @NonNull String aKey) {
        super(aPrefFragment, aKey);
        valueView = findViewById(R.id.value);
    }

    @Override
    public boolean allowsFormula() {
        return true;
    }

    @Override
    public boolean allowsGlobal() {
        return false;
    }

    @Override
    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
        // Only the neutral button is wired to this callback, so which is not checked. Storing an
        // empty string selects the default zone.
        setValue("");
    }

    @Override
    public boolean onSelection(MaterialDialog dialog, View itemView, int position, CharSequence text) {
        // Stores the row text, which is the zone ID itself. Returning true tells the dialog to
        // accept the choice.
        setValue(text);
        return true;
    }

    @Override
    protected CharSequence getDisplayValue() {
        String value = getStringValue();
        if (StringUtils.isEmpty(value)) {
            value = getContext().getString(R.string.option_timezone_default);
        }
        return value;
    }

    @Override
    protected String getFormulaTip() {
        return getContext().getString(R.string.editor_text_formula_return_tz);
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
        // getAvailableIDs returns a set, and copying it into a list fixes one order for both the
        // indexes and the shown items.
        List<CharSequence> lList = new ArrayList<>(DateTimeZone.getAvailableIDs());
        int selectedIdx = -1;
        // A stored value that is not one of the listed IDs gives -1 from indexOf.
        if (!StringUtils.isEmpty(getStringValue())) {
            selectedIdx = lList.indexOf(getStringValue());
        }
        // Fall back to the zone currently in use
        if (selectedIdx < 0) {
            // If the zone in use is not listed either, the index stays -1 and the dialog opens
            // with nothing preselected.
            selectedIdx = lList.indexOf(getKContext().getDateTime().getZone().getID());
        }
        new MaterialDialog.Builder(getContext())
                .title(getTitle())
                .itemsCallbackSingleChoice(selectedIdx, this)
                .items(lList)
                .negativeText(android.R.string.cancel)
                .neutralText(R.string.option_timezone_default)
                .onNeutral(this)
                .stackingBehavior(StackingBehavior.ALWAYS)
                .show();

    }
}
