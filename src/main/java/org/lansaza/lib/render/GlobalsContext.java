/*
 * Declares keyed access to a preset's global variables: their definitions, evaluated values and
 * strings, titles, and the update and feature flags each one depends on. It also declares a
 * listener that is called with the global's id after a change.
 */
package org.lansaza.lib.render;

import androidx.annotation.Nullable;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.UpdateFlags;

/**
 * The global variables of a preset, read and set by key.
 */
public interface GlobalsContext {

    GlobalVar[] getGlobalVars();

    @Nullable
    GlobalVar getGlobalVar(String key);

    boolean hasGlobal(String key);

    @Nullable
    Object getGlobalValue(String key);

    @Nullable
    String getGlobalString(String key);

    void setGlobalValue(String key, Object value);

    @Nullable
    String getGlobalTitle(String key);

    /**
     * @return what an update of the global depends on
     */
    UpdateFlags getGlobalUpdateFlags(String key);

    FeatureFlags getGlobalFeatureFlags(String key);

    // The names other callers use for the members above
    default GlobalVar[] getVars() {
        return getGlobalVars();
    }

    default UpdateFlags getUpdateFlags(String key) {
        return getGlobalUpdateFlags(key);
    }

    default FeatureFlags getFeatureFlags(String key) {
        return getGlobalFeatureFlags(key);
    }

    /**
     * GlobalsLayerModule calls this after each write of its globals, passing the variable's stored
     * key rather than the lowercased one.
     */
    interface GlobalChangeListener {
        void onGlobalChanged(GlobalsContext context, String id);
    }
}
