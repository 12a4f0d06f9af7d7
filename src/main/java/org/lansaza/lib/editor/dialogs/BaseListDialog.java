/*
 * Base for editor screens that change one module setting and then leave. getSavedValue reads the
 * stored text. setValue runs saveFormula and then close, so subclasses only decide which value to
 * pass. saveFormula writes the value into the module, posts its update flags and clears the
 * modified flag that subclasses set while the user edits.
 */
package org.lansaza.lib.editor.dialogs;

import androidx.annotation.Nullable;

import com.google.gson.JsonArray;

import org.lansaza.lib.ContentUpdater;
import org.lansaza.lib.KContext;
import org.lansaza.lib.editor.EditorDialogHost;
import org.lansaza.lib.editor.ModuleEditorFragment;
import org.lansaza.lib.render.RenderModule;

/**
 * An editor screen that edits one setting of the module: the key given as
 * org.lansaza.args.editor.PREF_KEY. It reads the saved value, stores the new one and closes.
 */
public abstract class BaseListDialog extends ModuleEditorFragment implements EditorDialogHost {

    public static final String ARG_PREF_KEY = "org.lansaza.args.editor.PREF_KEY";

    private boolean modified = false;

    @Nullable
    protected String getPrefKey() {
        // Null when the fragment has no arguments or the key argument is absent.
        return getArguments() != null ? getArguments().getString(ARG_PREF_KEY) : null;
    }

    /**
     * The page with help on this editor, none by default.
     */
    @Nullable
    protected String getHelpUrl() {
        return null;
    }

    @Nullable
    protected RenderModule getRenderModule() {
        return getModule();
    }

    @Nullable
    protected RenderModule getActiveRenderModule() {
        return getModule();
    }

    protected KContext getRenderContext() {
        return getKContext();
    }

    protected KContext getEditorContext() {
        return getKContext();
    }

    /**
     * The setting's value as stored, formulas unevaluated; empty when there is no module.
     */
    protected String getSavedValue() {
        RenderModule module = getRenderModule();
        String value = module != null ? module.getString(getPrefKey(), true) : null;
        // A null from the module becomes an empty string, so callers never get null.
        return value != null ? value : "";
    }

    protected String loadFormula() {
        return getSavedValue();
    }

    /**
     * Stores the value in the module's setting and has the preset drawn again with it.
     */
    protected void saveFormula(String value) {
        RenderModule module = getRenderModule();
        // Flags are posted only when setValue reports true; with no module nothing is stored.
        if (module != null && module.setValue(getPrefKey(), value)) {
            ContentUpdater.getInstance().postFlags(module.getUpdateFlags());
        }
        // Reset even when nothing was stored, so a failed save also clears the modified state.
        modified = false;
    }

    protected void setModified(boolean modified) {
        this.modified = modified;
    }

    protected boolean isModified() {
        return modified;
    }

    /**
     * Stores the picked value and closes this editor.
     */
    protected void setValue(String value) {
        // Saving comes first so the value is stored before the screen navigates away.
        saveFormula(value);
        close();
    }

    protected void setSelectedValue(String value) {
        setValue(value);
    }

    protected void saveValue(JsonArray value) {
        // The array is stored as its JSON text.
        saveFormula(value.toString());
    }

    protected void finishEditing() {
        close();
    }

    protected void dismiss() {
        close();
    }

    protected void close() {
        // Without an attached activity there is nowhere to navigate back from, so nothing happens.
        if (getActivity() != null) {
            getEditorActivity().navigateBack(null);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }
}
