/*
 * A preference row for a color. It shows the stored string next to a swatch filled with the stored
 * integer value, and hands editing to a color-picker dialog that it opens by action name, passing
 * the current value along. Clicks on the swatch are routed to this view. Formulas and globals are
 * allowed, and the global picker lists color globals only.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.mikepenz.community_material_typeface_library.CommunityMaterial;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.GlobalType;

/**
 * Preference used to select a color
 */
@SuppressLint("ViewConstructor")
public final class ColorPreference extends BasePreferenceView<ColorPreference> implements View.OnClickListener {

    private TextView valueView;

    private ImageView sampleView;

    public ColorPreference(@NonNull BasePrefFragment aPrefFragment, @NonNull String aKey) {
        super(aPrefFragment, aKey);
        valueView = findViewById(R.id.value);
        sampleView = findViewById(R.id.sample);
        // The swatch is clickable too, so tapping the color sample also reaches this view's click
        // handling.
        sampleView.setOnClickListener(this);
        setIconDrawable(CommunityMaterial.Icon.cmd_palette_advanced);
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
    protected View createValueView(Context aContext) {
        return inflate(aContext, R.layout.kw_preference_color, null);
    }

    @Override
    protected CharSequence getDisplayValue() {
        return getStringValue();
    }

    @Override
    protected String getFormulaTip() {
        return getResources().getString(R.string.editor_text_formula_return_color);
    }

    @Override
    public void invalidate() {
        // If invalidate runs before the constructor has assigned both views, only the base redraw
        // happens.
        if (valueView != null && sampleView != null) {
            valueView.setText(getDisplayValue());
            // Opaque black is the fallback passed to getIntValue when the stored value yields no
            // color.
            sampleView.setBackgroundColor(getIntValue(0xFF000000));
        }
        super.invalidate();
    }

    @Override
    protected void onActionClicked(int aActionId) {
        Bundle args = new Bundle();
        String value = getStringValue();
        // Without a stored value the picker opens with no initial color extra.
        if( value != null ) {
            args.putString("org.lansaza.extra.COLOR_PICKER_COLOR", value);
        }
        openEditor("org.lansaza.DIALOG_COLOR_PICKER", args);
    }

    @Override
    protected void onGlobalClick() {
        showVarPicker(GlobalType.COLOR);
    }
}
