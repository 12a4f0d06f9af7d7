/*
 * Keeps the globals in a lazily built map parsed from the stored JSON and writes the whole map
 * back after every change, so the map and the stored list stay in agreement. Every change then
 * notifies: used flags are marked dirty, the lowercased key goes down the tree through
 * onGlobalChanged, and registered listeners get the stored key. Lookups try the exact key first
 * and then its lowercase form. Toggle changes rebuild the variable and go through addGlobalVar, so
 * they use the same write and notify path.
 */
package org.lansaza.lib.render;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.UpdateFlags;

/**
 * A layer with global variables of its own, stored under {@link #PREF_GLOBALS_LIST} as an object
 * of globals by key. It is the {@link GlobalsContext} of the modules below it: a change of a
 * global reaches the settings linked to it in the whole tree and the listeners.
 */
public abstract class GlobalsLayerModule extends LayerModule implements GlobalsContext {

    public static final String PREF_GLOBALS_LIST = "globals_list";

    /**
     * Null means "not read yet"; setting it back to null forces the next access to parse the
     * settings again.
     */
    private LinkedHashMap<String, GlobalVar> globals;
    private List<GlobalChangeListener> listeners;
    /**
     * True only while writeGlobals stores the list, so onDataChanged can tell this module's own
     * write from an outside change.
     */
    private boolean writingGlobals;

    public GlobalsLayerModule(@NonNull KContext kContext, @Nullable RenderModule parent, @Nullable JsonObject settings) {
        super(kContext, parent, settings);
    }

    /**
     * The globals, read from the settings on first use and kept in their stored order
     */
    private synchronized Map<String, GlobalVar> getGlobalsMap() {
        if (globals == null) {
            globals = new LinkedHashMap<>();
            // A missing or non-object setting leaves the map empty.
            JsonObject list = hasPreference(PREF_GLOBALS_LIST) ? getJsonObject(PREF_GLOBALS_LIST) : null;
            if (list != null) {
                List<GlobalVar> vars = new ArrayList<>();
                for (Map.Entry<String, JsonElement> entry : list.entrySet()) {
                    // Entries that are not JSON objects, and objects that GlobalVar.fromJson
                    // rejects, are left out.
                    GlobalVar var = entry.getValue().isJsonObject()
                            ? GlobalVar.fromJson(entry.getKey(), entry.getValue().getAsJsonObject()) : null;
                    if (var != null) {
                        // Expressions are bound to this context before the variable can be
                        // evaluated.
                        var.initExpressions(this);
                        vars.add(var);
                    }
                }
                // Orders by stored index, so indexes 2 and 0 put the index-0 global first; the
                // sort is stable, so equal indexes keep their JSON order.
                Collections.sort(vars, (a, b) -> a.getIndex() - b.getIndex());
                for (GlobalVar var : vars) {
                    globals.put(var.getKey(), var);
                }
            }
        }
        return globals;
    }

    /**
     * Writes the globals back to the settings, indexed in order
     */
    private void writeGlobals() {
        // Indexes are renumbered from 0 on every write, so after removing the middle of globals 0,
        // 1, 2 the remaining two are stored as 0 and 1.
        JsonObject list = new JsonObject();
        int index = 0;
        for (GlobalVar var : getGlobalsMap().values()) {
            list.add(var.getKey(), var.toJson(index++));
        }
        writingGlobals = true;
        setValue(PREF_GLOBALS_LIST, list);
        writingGlobals = false;
    }

    private void notifyGlobalChanged(String key) {
        // The used flags are marked dirty first, so the next collection picks up the changed
        // global before the tree and the listeners react.
        markUsedFlagsAsDirty();
        onGlobalChanged(key.toLowerCase(Locale.ROOT));
        if (listeners != null) {
            // Iterates over a copy, so a listener may add or remove listeners during the callback
            // without breaking the loop.
            for (GlobalChangeListener listener : new ArrayList<>(listeners)) {
                listener.onGlobalChanged(this, key);
            }
        }
    }

    @Override
    protected boolean onDataChanged(String key) {
        if (PREF_GLOBALS_LIST.equals(key)) {
            // Stored globals changed from outside: they are read again
            if (!writingGlobals) {
                // Cached variables are dropped and the list is parsed again on the next lookup;
                // the module's own writes skip this because the map already matches.
                globals = null;
                markUsedFlagsAsDirty();
            }
            return false;
        }
        return super.onDataChanged(key);
    }

    @Nullable
    @Override
    public GlobalsContext getGlobals() {
        return this;
    }

    @Override
    public GlobalVar[] getGlobalVars() {
        return getGlobalsMap().values().toArray(new GlobalVar[0]);
    }

    @Nullable
    @Override
    public GlobalVar getGlobalVar(String key) {
        if (key == null) {
            return null;
        }
        Map<String, GlobalVar> map = getGlobalsMap();
        // For example, "Color" finds a global stored as "color" when no "Color" entry exists.
        GlobalVar var = map.get(key);
        return var != null ? var : map.get(key.toLowerCase(Locale.ROOT));
    }

    @Nullable
    public GlobalVar findGlobalVar(String key) {
        return getGlobalVar(key);
    }

    @Override
    public boolean hasGlobal(String key) {
        return getGlobalVar(key) != null;
    }

    public boolean containsGlobal(String key) {
        return hasGlobal(key);
    }

    @Nullable
    @Override
    public Object getGlobalValue(String key) {
        GlobalVar var = getGlobalVar(key);
        // The value is evaluated again on every call; nothing is cached here.
        return var != null ? var.evaluate(this) : null;
    }

    @Nullable
    @Override
    public String getGlobalString(String key) {
        Object value = getGlobalValue(key);
        return value != null ? value.toString() : null;
    }

    @Override
    public void setGlobalValue(String key, Object value) {
        GlobalVar var = getGlobalVar(key);
        // The variable is written and notified only when setValue reports a change, so setting the
        // same value again does nothing.
        if (var != null && var.setValue(this, value)) {
            writeGlobals();
            notifyGlobalChanged(var.getKey());
        }
    }

    public void setGlobalString(String key, String value) {
        setGlobalValue(key, value);
    }

    @Nullable
    @Override
    public String getGlobalTitle(String key) {
        GlobalVar var = getGlobalVar(key);
        // A missing key gives an empty title rather than null.
        return var != null ? var.getTitle() : "";
    }

    @Override
    public UpdateFlags getGlobalUpdateFlags(String key) {
        GlobalVar var = getGlobalVar(key);
        // A missing key contributes no update flags and no feature flags.
        return var != null ? var.getUpdateFlags() : UpdateFlags.FLAG_UPDATE_NONE;
    }

    @Override
    public FeatureFlags getGlobalFeatureFlags(String key) {
        GlobalVar var = getGlobalVar(key);
        return var != null ? var.getExpressionBindingsState() : FeatureFlags.NONE;
    }

    /**
     * Adds a global, or replaces the one with the same key in its place
     */
    public void addGlobalVar(GlobalVar var) {
        var.initExpressions(this);
        // A LinkedHashMap keeps the position of an existing key, so a replaced global stays in
        // place, while a new key is appended at the end.
        getGlobalsMap().put(var.getKey(), var);
        writeGlobals();
        notifyGlobalChanged(var.getKey());
    }

    public void removeGlobal(String key) {
        GlobalVar var = getGlobalVar(key);
        if (var != null) {
            // Removes by the variable's own key, because the lookup may have matched through the
            // lowercased form.
            getGlobalsMap().remove(var.getKey());
            writeGlobals();
            notifyGlobalChanged(var.getKey());
        }
    }

    /**
     * @param flag one of the toggles of a global
     */
    public boolean hasGlobalFlag(String key, int flag) {
        GlobalVar var = getGlobalVar(key);
        return var != null && var.hasToggle(flag);
    }

    public void setGlobalFlag(String key, int flag, boolean enabled) {
        GlobalVar var = getGlobalVar(key);
        if (var != null && var.hasToggle(flag) != enabled) {
            // The variable is rebuilt with the one toggle changed and goes through addGlobalVar,
            // which stores it and notifies; nothing happens when the toggle already has that
            // value.
            addGlobalVar(new GlobalVar.Builder(var).setToggle(flag, enabled).build());
        }
    }

    /**
     * Sets all the toggles of a global at once.
     */
    public void updateGlobalState(String key, int state) {
        GlobalVar var = getGlobalVar(key);
        // Same path as setGlobalFlag, but the whole toggle state is replaced in one write.
        if (var != null && var.getToggles() != state) {
            GlobalVar.Builder builder = new GlobalVar.Builder(var);
            builder.setToggles(state);
            addGlobalVar(builder.build());
        }
    }

    public void addGlobalChangeListener(GlobalChangeListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<>();
        }
        // A listener that is already registered is not added a second time, so each listener is
        // notified at most once per change.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeGlobalChangeListener(GlobalChangeListener listener) {
        if (listeners != null) {
            listeners.remove(listener);
        }
    }
}
