/*
 * A preference row for a font file. It shows a display name derived from the stored value and
 * opens a font picker dialog by action name. Before opening the picker, onActionClicked gathers
 * context for it: the space id, the preset archive path when one exists, and a sample text. The
 * sample comes from evaluating the sibling text_expression value with this view's Expression
 * parser. Globals are allowed and limited to font globals.
 */
package org.lansaza.lib.editor.preference;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;

import org.lansaza.lib.KLog;
import org.lansaza.lib.ModuleResource;
import org.lansaza.lib.R;
import org.lansaza.lib.editor.settings.BasePrefFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.parser.Expression;
import org.lansaza.lib.utils.FileUtils;

@SuppressLint("ViewConstructor")
public final class FontPreference extends BasePreferenceView<FontPreference> {

    /**
     * Created once from the KContext and reused for every sample-text evaluation.
     */
    private final Expression parser;

    private final TextView valueView;

    public FontPreference(@NonNull BasePrefFragment prefFragment, String key) {
        super(prefFragment, key);
        parser = new Expression(getKContext());
        valueView = findViewById(R.id.value);
    }

    @Override
    public boolean allowsGlobal() {
        return true;
    }

    @Override
    protected CharSequence getDisplayValue() {
        return FileUtils.toDisplayName(getStringValue());
    }

    @Override
    public void invalidate() {
        valueView.setText(getDisplayValue());
        super.invalidate();
    }

    @Override
    protected void onActionClicked(int aActionId) {
        Bundle data = new Bundle();
        // The space id is always sent. The preset path is added only when both a preset and its
        // file are present.
        data.putString("kustom.extra.SPACE_ID", getKContext().getConfig().getSpace().getSpaceId().toString());
        ModuleResource preset = getKContext().getConfig().getPreset();
        if (preset != null) {
            File presetFile = getKContext().getConfig().getPresetFile(preset);
            if (presetFile != null) {
                data.putString("kustom.extra.PRESET_ARCHIVE", presetFile.getAbsolutePath());
            }
        }
        try {
            // Reads another key of the same settings, so the picker can preview fonts with that
            // text.
            String formula = getStringValueOf("text_expression");
            if (formula != null && formula.length() > 0) {
                parser.setExpression(formula);
                formula = parser.evaluate();
                // Checked again because a non-empty formula can evaluate to null or empty, and in
                // that case no sample is sent.
                if (formula != null && formula.length() > 0) {
                    data.putString("kustom.extra.FONT_PICKER_SAMPLE_TEXT", formula);
                }
            }
        } catch (Exception e) {
            KLog.warn("FontListPreference", "Unable to create preview", e);
        }
        openEditor("org.lansaza.DIALOG_FONT_PICKER", data);
    }

    @Override
    protected void onGlobalClick() {
        showVarPicker(GlobalType.FONT);
    }
}
