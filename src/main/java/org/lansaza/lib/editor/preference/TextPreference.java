/*
 * A preference row for plain or expression text. getDisplayValue evaluates the stored text with an
 * Expression parser unless the row is raw or masked. setArgs gives each bundle entry to that
 * parser as a variable, and onActionClicked forwards the same bundle to TextEditorFragment under
 * "constants". The bbcode flag is only passed on to the editor. Globals are allowed and limited to
 * text globals.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.lansaza.lib.R;
import org.lansaza.lib.editor.ActionBuilder;
import org.lansaza.lib.editor.expression.TextEditorFragment;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.parser.Expression;

/**
 * Preference used to edit any plain/{@link org.lansaza.lib.parser.Expression} text value.
 */
@SuppressLint("ViewConstructor")
public final class TextPreference extends BasePreferenceView<TextPreference> implements View.OnClickListener {

    /**
     * Kept so onActionClicked can forward the same bundle to the editor.
     */
    private Bundle args;

    private boolean rawValue = false;

    private boolean masked = false;

    private boolean bbcode = false;

    private Expression parser;

    private TextView valueView;

    public TextPreference(@NonNull BasePrefFragment prefFragment, @NonNull String key) {
        super(prefFragment, key);
        parser = new Expression(getKContext());
        valueView = findViewById(R.id.value);
    }

    public TextPreference setArgs(@Nullable Bundle args) {
        this.args = args;
        if( args != null ) {
            for( String key : args.keySet()) {
                // Each bundle key becomes a parser variable that displayed expressions can refer
                // to. Variables from an earlier call are not cleared here.
                parser.setVariable(key, args.get(key));
            }
        }
        return this;
    }

    @Override
    protected boolean allowsGlobal() {
        return true;
    }

    public TextPreference setRawValue(boolean value) {
        rawValue = value;
        return this;
    }

    public TextPreference setMasked(boolean value) {
        masked = value;
        return this;
    }

    public TextPreference setBbcode(boolean bbcode) {
        this.bbcode = bbcode;
        return this;
    }

    @Override
    protected CharSequence getDisplayValue() {
        String text = getStringValue();
        // Empty text returns early, so a masked row with no value shows nothing rather than
        // asterisks.
        if (text == null || text.length() <= 0) {
            return "";
        }
        if (masked) {
            // Masking wins over evaluation: any non-empty value shows as five asterisks.
            return "*****";
        }
        // A raw row shows the stored string as written. Otherwise the row shows the evaluation
        // result instead of the source text.
        if (!rawValue && parser != null) {
            parser.setExpression(text);
            text = parser.evaluate();
        }
        return text;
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
        ActionBuilder builder = createEditorArgs(TextEditorFragment.class);
        if (this.args != null) {
            builder.putBundle("constants", this.args);
        }
        if(this.bbcode) {
            // The flag is sent as the string "1" and only when set; otherwise no bbcode extra is
            // added.
            builder.putString("bbcode", "1");
        }
        builder.build()
                .start();
    }

    @Override
    protected void onGlobalClick() {
        showVarPicker(GlobalType.TEXT);
    }
}
