/*
 * A preference row for a font icon name. It shows the stored name capitalised and opens the
 * FontIconFragment picker, handing it the font set given through setFontSet. Formulas are allowed
 * and globals are not. setFontSet redraws at once, although the displayed text does not depend on
 * the font set.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.annotation.NonNull;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.fonticons.FontIconFragment;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.utils.StringUtils;

@SuppressLint("ViewConstructor")
public final class FontIconPreference extends BasePreferenceView<FontIconPreference> {

    private TextView valueView;

    /**
     * Forwarded to the picker as "org.lansaza.editor.FONTSET_PREF". It may be null when never set.
     */
    private String fontSet;

    public FontIconPreference(@NonNull BasePrefFragment prefFragment, @NonNull String key) {
        super(prefFragment, key);
        valueView = findViewById(R.id.value);
    }

    @Override
    protected boolean allowsFormula() {
        return true;
    }

    @Override
    public boolean allowsGlobal() {
        return false;
    }

    public FontIconPreference setFontSet(String fontSet) {
        this.fontSet = fontSet;
        invalidate();
        return this;
    }

    @Override
    protected CharSequence getDisplayValue() {
        String value = getStringValue();
        // Null and empty values both show as an empty string. Any other value is passed to
        // StringUtils.capitalize as stored.
        return TextUtils.isEmpty(value) ? "" : StringUtils.capitalize(value);
    }

    @Override
    protected String getFormulaTip() {
        // The tip string is read from resources on every call.
        return getResources().getString(R.string.editor_settings_fonticon_formula_tip);
    }

    @Override
    public void invalidate() {
        valueView.setText(getDisplayValue());
        super.invalidate();
    }

    @Override
    protected void onActionClicked(int aActionId) {
        openFontIconPicker();
    }

    private void openFontIconPicker() {
        // fontSet is read at click time, so a later setFontSet call affects the next picker that
        // opens.
        createEditorArgs(FontIconFragment.class)
                .putString("org.lansaza.editor.FONTSET_PREF", fontSet)
                .build()
                .start();
    }

}
