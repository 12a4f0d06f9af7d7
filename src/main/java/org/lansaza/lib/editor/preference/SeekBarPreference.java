/*
 * Preference row that edits a number from min to max with a SeekBar, plus and minus buttons, or a
 * typed value. The SeekBar works in offsets from min: its max is max - min and its progress is the
 * value minus min, and adding min converts back on change. invalidate re-syncs the bar and label
 * from the stored value with the listener detached, so the sync does not write the value back.
 * setMin and setMax each refresh the row. Formulas and number globals are allowed.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.utils.ThemeAttrs;
import org.lansaza.time.text.FloatFormatter;

/**
 * A {@link BasePreferenceView} that enables pick/set a number between a min and a max
 * using a {@link SeekBar}, add/remove buttons or a manual input dialog.
 */
@SuppressLint("ViewConstructor")
public final class SeekBarPreference extends BasePreferenceView<SeekBarPreference> implements SeekBar.OnSeekBarChangeListener, View.OnClickListener {


    private int min = 0;
    /**
     * Inclusive bounds. The bar's range is max - min, computed in int.
     */
    private int max = Integer.MAX_VALUE;
    /**
     * When true, dragging only updates the label and the value is written once, when the touch
     * ends. This class never sets it, so touches write at once.
     */
    private boolean deferUpdate = false;
    /**
     * Still null while the superclass constructor runs, because field initializers come after it;
     * invalidate checks for that.
     */
    private SeekBar seekBar = findViewById(R.id.seekbar);
    private TextView valueView = findViewById(R.id.value);

    public SeekBarPreference(@NonNull BasePrefFragment parent, @NonNull String key) {
        super(parent, key);
        findViewById(R.id.action_add).setOnClickListener(this);
        findViewById(R.id.action_remove).setOnClickListener(this);
        ((ImageView) findViewById(R.id.action_add))
                .setImageDrawable(
                        ThemeAttrs.INSTANCE.createIconDrawable(CommunityMaterial.Icon.cmd_plus, getContext()));
        ((ImageView) findViewById(R.id.action_remove))
                .setImageDrawable(
                        ThemeAttrs.INSTANCE.createIconDrawable(CommunityMaterial.Icon.cmd_minus, getContext()));

    }

    @Override
    public boolean allowsFormula() {
        return true;
    }

    @Override
    public boolean allowsGlobal() {
        return true;
    }

    public SeekBarPreference setMax(int max) {
        this.max = max;
        invalidate();
        return this;
    }

    public SeekBarPreference setMin(int min) {
        this.min = min;
        invalidate();
        return this;
    }

    @Override
    protected View createValueView(Context context) {
        return View.inflate(context, R.layout.kw_preference_seekbar, null);
    }

    /**
     * Uses precision 3, while invalidate writes the inline label with precision 1.
     */
    @Override
    protected CharSequence getDisplayValue() {
        return FloatFormatter.format(getFloatValue(), 3);
    }

    @Override
    protected int getValueGravity() {
        return Gravity.CENTER;
    }

    /**
     * For example, min 0 and max 100 give "<tip text> 0-100".
     */
    @Override
    protected String getFormulaTip() {
        return String.format("%s %d-%d",
                getResources().getString(R.string.editor_text_formula_return_progress),
                this.min,
                this.max
        );
    }

    @Override
    public void invalidate() {
        if (valueView != null) {
            valueView.setText(FloatFormatter.format(getFloatValue(), 1));
        }
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(null);
            seekBar.setMax(max - min);
            // The value is truncated before min is subtracted: 12.7 with min 5 gives progress 7.
            seekBar.setProgress((int) getFloatValue() - min);
            seekBar.setOnSeekBarChangeListener(this);
        }
        super.invalidate();
    }

    @Override
    @SuppressLint("SetTextI18n")
    protected void onActionClicked(int id) {
        // Plus and minus step by 1 and clamp to the bounds: 99.5 with max 100 becomes 100, and 0.5
        // with min 0 becomes 0. Any other id opens a numeric dialog prefilled with the current
        // value, and typed values are not clamped.
        if (id == R.id.action_add && seekBar != null) {
            setValue(Math.min(max, getFloatValue() + 1F));
        } else if (id == R.id.action_remove && seekBar != null) {
            setValue(Math.max(min, getFloatValue() - 1F));
        } else {
            String value = FloatFormatter.format(getFloatValue(), 3);
            new MaterialDialog.Builder(getContext())
                    .title(getTitle())
                    .inputType(
                            InputType.TYPE_CLASS_NUMBER
                                    | InputType.TYPE_NUMBER_FLAG_DECIMAL)
                    .input(value, value, (d, input) -> setManualValue(d, input))
                    .show();
        }
    }

    /**
     * Input that does not parse, such as "." or "1,5", is ignored and the stored value stays
     * unchanged.
     */
    private void setManualValue(MaterialDialog dialog, CharSequence input) {
        try {
            setValue(Float.parseFloat(input.toString()));
        } catch (NumberFormatException ignored) {
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
        // Converts the bar offset back to a value: progress 7 with min 5 stores 12. Programmatic
        // changes and deferred drags only update the label.
        int realProgress = progress + min;
        if (fromTouch && !deferUpdate) {
            setValue(realProgress);
        } else {
            if (valueView != null) {
                valueView.setText(FloatFormatter.format(realProgress, 1));
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // With deferUpdate on, the final position is written once the touch ends.
        if (deferUpdate) {
            int realProgress = seekBar.getProgress() + min;
            setValue(realProgress);
        }
    }

    @Override
    protected void onGlobalClick() {
        showVarPicker(GlobalType.NUMBER);
    }
}
