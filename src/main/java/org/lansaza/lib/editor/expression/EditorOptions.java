/*
 * Packs the formula editor's display settings into one int of bit flags and turns that int into
 * the values the editor UI needs. The array constructor turns a multi-choice dialog's selected
 * indices into flags, and the int constructor takes back a stored value. getSelectedIndices
 * reverses the mapping so the dialog can be preselected. The style getters choose text appearances
 * from the monospace and small-font bits, and the toolbar bit is read on its own.
 */
package org.lansaza.lib.editor.expression;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;

import java.util.ArrayList;

import org.lansaza.lib.R;

public class EditorOptions {

    /**
     * Bit values 2, 8 and 16, matched in this order to indices 0, 1 and 2 of OPTION_LABELS and of
     * the selection arrays.
     */
    private static final int FLAG_MONOSPACE = (1 << 1);
    private static final int FLAG_SMALL_FONT = (1 << 3);
    private static final int FLAG_HIDE_TOOLBAR = (1 << 4);

    private static final int[] OPTION_LABELS = new int[]{
            R.string.settings_formula_monospace,
            R.string.settings_formula_small_font,
            R.string.settings_formula_hide_toolbar,
    };

    private final int flags;

    public EditorOptions(int formulaEditorOptions) {
        flags = formulaEditorOptions;
    }

    /**
     * Unknown indices are ignored and a null array gives 0; for example {0, 2} gives 2 | 16 = 18.
     */
    EditorOptions(@Nullable Integer[] selected) {
        int value = 0;
        if (selected != null) {
            for (int i : selected) {
                switch (i) {
                    case 0:
                        value |= FLAG_MONOSPACE;
                        break;
                    case 1:
                        value |= FLAG_SMALL_FONT;
                        break;
                    case 2:
                        value |= FLAG_HIDE_TOOLBAR;
                        break;
                }
            }
        }
        flags = value;
    }

    private boolean hasFlag(int flag) {
        // True only when every bit of flag is set in flags; a zero on either side gives false.
        return flags != 0 && flag != 0 && (flags & flag) == flag;
    }

    static String[] getOptionLabels(@NonNull Context context) {
        String result[] = new String[OPTION_LABELS.length];
        for (int i = 0; i < OPTION_LABELS.length; i++) {
            result[i] = context.getString(OPTION_LABELS[i]);
        }
        return result;
    }

    /**
     * Chooses one of four styles from the two font bits; the toolbar bit has no effect, so 18
     * (monospace, toolbar hidden) gives the monospace medium style.
     */
    @StyleRes
    int getEditorStyle() {
        if (hasFlag(FLAG_MONOSPACE)) {
            if (hasFlag(FLAG_SMALL_FONT)) {
                return R.style.AppTheme_Text_Edit_Formula_Monospace_Small;
            } else {
                return R.style.AppTheme_Text_Edit_Formula_Monospace_Medium;
            }
        } else {
            if (hasFlag(FLAG_SMALL_FONT)) {
                return R.style.AppTheme_Text_Edit_Formula_Small;
            } else {
                return R.style.AppTheme_Text_Edit_Formula_Medium;
            }
        }
    }

    int getFlags() {
        return flags;
    }

    @StyleRes
    int getPreviewStyle() {
        return hasFlag(FLAG_SMALL_FONT)
                ? R.style.AppTheme_Text_Edit_Formula_Preview_Small
                : R.style.AppTheme_Text_Edit_Formula_Preview_Medium;
    }

    /**
     * Indices come out in ascending order, so flags 18 give [0, 2], the same array that produced
     * them.
     */
    Integer[] getSelectedIndices() {
        ArrayList<Integer> indices = new ArrayList<>();
        if (hasFlag(FLAG_MONOSPACE)) {
            indices.add(0);
        }
        if (hasFlag(FLAG_SMALL_FONT)) {
            indices.add(1);
        }
        if (hasFlag(FLAG_HIDE_TOOLBAR)) {
            indices.add(2);
        }
        return indices.toArray(new Integer[0]);
    }

    boolean isToolbarHidden() {
        return hasFlag(FLAG_HIDE_TOOLBAR);
    }
}
