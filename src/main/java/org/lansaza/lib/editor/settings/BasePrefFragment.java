/*
 * Base class for settings fragments that read and write the values of one render module. Most
 * methods pass an identifier straight to getModule(), so the module must be present before any of
 * them is called. The fragment listens to the module for data changes only while it is visible.
 * onVisibilityChanged adds and removes that listener, and onPresetStateChanged applies the same
 * step again using getUserVisibleHint(). getGlobalsOfType also reads the globals context and
 * returns rebuilt entries for nested globals, whose titles carry their parents' titles.
 */
package org.lansaza.lib.editor.settings;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.lansaza.lib.editor.ActionBuilder;
import org.lansaza.lib.editor.EditorPresetState;
import org.lansaza.lib.editor.ModuleEditorFragment;
import org.lansaza.lib.options.GlobalType;
import org.lansaza.lib.render.GlobalVar;
import org.lansaza.lib.render.GlobalsContext;
import org.lansaza.lib.render.RenderModule;

public abstract class BasePrefFragment extends ModuleEditorFragment implements RenderModule.DataChangeListener {

    public <T extends Enum<T>> EnumSet<T> getEnumSet(Class<T> clazz, String identifier) {
        return getModule().getEnumSet(clazz, identifier);
    }

    public float getFloat(String identifier) {
        return getModule().getFloat(identifier);
    }

    public ActionBuilder findItem(Class<? extends ModuleEditorFragment> fragment) {
        return getEditorActivity().createActionBuilder(fragment, getModule());
    }

    public String getGlobalName(String identifier) {
        return getModule().getGlobalName(identifier);
    }

    /**
     * Collects the valid globals of the given type, and returns an empty array when there is no
     * globals context. Keys containing '/' are nested: for key a/b/c the loop visits part b and
     * then part a, inserting each parent's title in front. The result is TitleA/TitleB/ followed
     * by c's own title. A parent that cannot be found is skipped. StringUtils.split drops empty
     * segments, so a key like a//c has only two parts.
     */
    public GlobalVar[] getGlobalsOfType(GlobalType globalType) {
        List<GlobalVar> vars = new ArrayList<>();
        GlobalsContext globalsContext = getKContext().getGlobalsContext();
        if (globalsContext != null) {
            for (GlobalVar v1 : globalsContext.getGlobalVars()) {
                if (v1.isValid() && v1.getType().equals(globalType)) {
                    if (v1.getKey().contains("/")) {
                        // Prefix the title with the titles of the parent globals
                        StringBuilder title = new StringBuilder(v1.getTitle());
                        String[] parts = StringUtils.split(v1.getKey(), '/');
                        for (int pos = parts.length - 2; pos >= 0; pos--) {
                            GlobalVar v2 = globalsContext.getGlobalVar(parts[pos]);
                            if (v2 != null) {
                                title.insert(0, v2.getTitle() + "/");
                            }
                        }
                        // The longer title goes into a new GlobalVar built from v1.
                        GlobalVar.Builder b = new GlobalVar.Builder(v1);
                        b.setTitle(title.toString());
                        vars.add(b.build());
                    } else {
                        vars.add(v1);
                    }
                }
            }
        }
        return vars.toArray(new GlobalVar[0]);
    }

    public String getString(String identifier) {
        return getModule().getString(identifier);
    }

    /**
     * Returns the pref key argument, or the empty string when the fragment has no arguments
     * bundle. If a bundle exists but lacks the key, Bundle.getString returns null.
     */
    protected final String getPrefKey() {
        return (getArguments() != null) ? getArguments().getString("org.lansaza.args.editor.PREF_KEY") : "";
    }

    public boolean isToggleEnabled(String identifier, int index) {
        return getModule().isToggleEnabled(identifier, index);
    }

    public void setGlobal(String identifier, String variable) {
        getModule().setGlobal(identifier, variable);
    }

    public boolean setValue(String identifier, Object value) {
        return getModule().setValue(identifier, value);
    }

    /**
     * Reads the current state and writes its inverse, so two calls restore the original value.
     */
    protected void toggleEnabled(String identifier, int index) {
        getModule().setToggle(identifier, index, !isToggleEnabled(identifier, index));
    }

    /**
     * When the module is null, registration is skipped entirely. Otherwise each visibility change
     * adds or removes this fragment as the module's data change listener, so hidden fragments
     * receive no updates.
     */
    @Override
    protected void onVisibilityChanged(boolean isVisible) {
        super.onVisibilityChanged(isVisible);
        if (getModule() != null) {
            if (isVisible) {
                getModule().addOnDataChangeListener(this);
            } else {
                getModule().removeOnDataChangeListener(this);
            }
        }
    }

    /**
     * CallSuper requires overrides to call this method; otherwise listener registration is not
     * applied again after a preset state change.
     */
    @Override
    @CallSuper
    protected void onPresetStateChanged(@NonNull EditorPresetState state) {
        super.onPresetStateChanged(state);
        // Registration is applied again after every preset state change, using getUserVisibleHint() as the
        // visibility.
        onVisibilityChanged(getUserVisibleHint());
    }

    /**
     * Resolves the identifier to its stored string first. It then passes that string, not the
     * identifier, to the module's getColor along with the fallback value.
     */
    public int getColor(String identifier, int defaultValue) {
        return getModule().getColor(getString(identifier), defaultValue);
    }

    public <T extends Enum<T>> T getEnum(Class<T> clazz, String identifier) {
        return getModule().getEnum(clazz, identifier);
    }

}
