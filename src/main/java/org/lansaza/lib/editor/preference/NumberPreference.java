/*
 * Shows and edits one numeric preference as a float, with +1/−1 buttons, fast-step buttons and a
 * decimal input dialog. Every button and value click goes through the base class's onClick, which
 * reaches onActionClicked only when the key is not locked, global or formula; the global case goes
 * to onGlobalClick instead. Edits are written through setValue, and invalidate then refreshes the
 * one-decimal value text, greys out the step buttons at the bounds, and runs the base refresh. The
 * min, max and fast-step setters each refresh straight away.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.afollestad.materialdialogs.MaterialDialog;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.utils.MathUtils;
import org.lansaza.time.text.FloatFormatter;

/**
 * A {@link BasePreferenceView} that represents a numeric value
 */
@SuppressLint("ViewConstructor")
public final class NumberPreference extends BasePreferenceView<NumberPreference> implements View.OnClickListener {
    private TextView valueView;

    /**
     * The int extremes act as "no limit" until setMinValue or setMaxValue is called.
     */
    private int minValue = Integer.MIN_VALUE;
    private int maxValue = Integer.MAX_VALUE;
    private int fastStep = 20;

    /**
     * Public constructor
     * @param fragment fragment that will hold this preference
     */
    public NumberPreference(@NonNull BasePrefFragment fragment, @NonNull String key) {
        super(fragment, key);

        valueView = (TextView) findViewById(R.id.value);
        // Registering this view routes the four step buttons into the base onClick, which passes
        // their view id on to onActionClicked.
        findViewById(R.id.action_add).setOnClickListener(this);
        findViewById(R.id.action_remove).setOnClickListener(this);
        findViewById(R.id.action_fast_add).setOnClickListener(this);
        findViewById(R.id.action_fast_remove).setOnClickListener(this);

        setActionIcon(R.id.action_add, CommunityMaterial.Icon.cmd_plus);
        setActionIcon(R.id.action_remove, CommunityMaterial.Icon.cmd_minus);
        setActionIcon(R.id.action_fast_add, CommunityMaterial.Icon.cmd_fast_forward);
        setActionIcon(R.id.action_fast_remove, CommunityMaterial.Icon.cmd_rewind);
    }

    /**
     * Sets the maximum value to set
     * @param maxValue max value to use
     * @return this object
     */
    public final NumberPreference setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
        return this;
    }

    /**
     * Sets the minimum value to set
     * @param minValue min value to use
     * @return this object
     */
    public final NumberPreference setMinValue(int minValue) {
        this.minValue = minValue;
        invalidate();
        return this;
    }

    /**
     * Sets the fast step that will be applied when clicking on fast stepping buttons
     *
     * @param value the fast step value
     * @return this object
     */
    public final NumberPreference setFastStep(int value) {
        this.fastStep = value;
        invalidate();
        return this;
    }

    @Override
    protected View createValueView(Context context) {
        return View.inflate(context, R.layout.kw_preference_number, null);
   }

   @Override
   @SuppressLint("SetTextI18n")
    protected void onActionClicked(int actionId) {
       // Step results are clamped using minValue and maxValue, so with value 95, max 100 and
       // fastStep 20, a fast add gives 115, which is stored as 100.
       if (actionId == R.id.action_add) {
           setValue(MathUtils.clampFloat(minValue, maxValue, getFloatValue() + 1));
       } else if (actionId == R.id.action_fast_add) {
           setValue(MathUtils.clampFloat(minValue, maxValue, getFloatValue() + fastStep));
       } else if (actionId == R.id.action_remove) {
           setValue(MathUtils.clampFloat(minValue, maxValue, getFloatValue() - 1));
       } else if (actionId == R.id.action_fast_remove) {
           setValue(MathUtils.clampFloat(minValue, maxValue, getFloatValue() - fastStep));
       } else {
           // Any other id, such as a click on the value or summary, opens a signed decimal input
           // prefilled with the value at three decimals.
           String value = FloatFormatter.format(getFloatValue(), 3);
           new MaterialDialog.Builder(getContext())
                   .title(getTitle())
                   .inputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED)
                   .input(value, value, (dialog, input) -> NumberPreference.this.onInputConfirmed(dialog, input))
                   .show();
       }
       // The dialog is not modal to this call, so this refresh runs before any typed value
       // arrives; a confirmed value refreshes again through setValue.
       invalidate();
   }

    /**
     * Text that does not parse as a float is ignored and the stored value stays as it was.
     */
    private void onInputConfirmed(MaterialDialog dialog, CharSequence input) {
        try {
            setValue(Float.parseFloat(input.toString()));
        } catch (NumberFormatException ignored) {}
    }

    @Override
    protected CharSequence getDisplayValue() {
        return FloatFormatter.format(getFloatValue(), 3);
    }

    @Override
    public void invalidate() {
        // While valueView is unset, the whole refresh is skipped, including the base class's.
        if (valueView != null) {
            valueView.setText(FloatFormatter.format(getFloatValue(), 1));
            updateActionStates();
            super.invalidate();
        }
    }

    /**
     * With value 100 and max 100, both add buttons become disabled and drawn at 0.3 alpha, while
     * both remove buttons stay enabled.
     */
    private void updateActionStates() {
        float currentValue = getFloatValue();
        setActionEnabled(R.id.action_add, currentValue < maxValue);
        setActionEnabled(R.id.action_fast_add, currentValue < maxValue);
        setActionEnabled(R.id.action_remove, currentValue > minValue);
        setActionEnabled(R.id.action_fast_remove, currentValue > minValue);
    }

    @Override
    protected int getValueGravity() {
        return Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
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
    protected String getFormulaTip() {
        // Used when no formula tip resource was set; min 0 and max 100 give the resource text
        // followed by " 0-100".
        return String.format("%s %d-%d",
                getResources().getString(R.string.editor_text_formula_return_progress), minValue, maxValue);
    }

    @Override
    protected void onGlobalClick() {
        // Offers only global variables of the NUMBER type; the one picked is bound to this key.
        showVarPicker(GlobalType.NUMBER);
    }
}
