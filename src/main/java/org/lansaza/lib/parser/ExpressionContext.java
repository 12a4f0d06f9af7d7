/*
 * One instance is shared by every formula of a run, and by nested evaluations, through the
 * evaluation context argument of the javaluator calls. requestFlags merges into the flags the
 * creator passed in, and globals go into the creator's set, so the creator sees both through its
 * own objects. enter and exit mark the keys in progress, and reset readies the context for a new
 * run but keeps its options.
 */
package org.lansaza.lib.parser;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.lansaza.lib.FeatureFlags;
import org.lansaza.lib.KContext;
import org.lansaza.lib.UpdateFlags;
import org.lansaza.lib.brokers.BrokerManager;

/**
 * What one or more formula evaluations share: the KContext the functions read, the update flags
 * and features they request, and the keys (globals) being evaluated, so that a global whose
 * formula reads itself is caught instead of recursing.
 */
public class ExpressionContext {

    /**
     * Option set to "true" by the editor; functions then run in debug mode.
     */
    public static final String EDITOR_MODE = "editor_mode";

    private final KContext kContext;
    private final UpdateFlags flags;
    private final FeatureFlags features;
    @Nullable
    private final Set<String> usedGlobals;
    /**
     * Keys being evaluated now; a key is in the set only between its enter and its exit.
     */
    private final Set<String> entered = new HashSet<>();
    private final Map<String, String> options = new HashMap<>();

    public ExpressionContext(KContext kContext, UpdateFlags flags, FeatureFlags features, @Nullable Set<String> usedGlobals) {
        this.kContext = kContext;
        this.flags = flags;
        this.features = features;
        this.usedGlobals = usedGlobals;
    }

    public boolean contains(String key) {
        return entered.contains(key);
    }

    /**
     * False when the key is already being evaluated.
     */
    public boolean enter(String key) {
        // Set.add returns false for a key already present. Each true result needs a matching exit,
        // or the key stays marked and its next evaluation looks like a loop.
        return entered.add(key);
    }

    public void exit(String key) {
        entered.remove(key);
    }

    /**
     * Forgets the keys being evaluated; the flags stay.
     */
    public void clear() {
        entered.clear();
    }

    /**
     * Clears the keys, the flags, the features and the globals used, for a new run.
     */
    public void reset() {
        clear();
        flags.clear();
        features.clear();
        if (usedGlobals != null) {
            usedGlobals.clear();
        }
    }

    public UpdateFlags getFlags() {
        return flags;
    }

    public void requestFlags(UpdateFlags requested) {
        flags.merge(requested);
    }

    void setOption(String key, String value) {
        options.put(key, value);
    }

    public boolean isDebugMode() {
        // A missing option gives null, which parseBoolean reads as false; "TRUE" also counts as
        // true.
        return Boolean.parseBoolean(options.get(EDITOR_MODE));
    }

    public BrokerManager getBrokerManager() {
        // Needs a non-null KContext.
        return BrokerManager.getInstance(kContext.getAppContext());
    }
}
