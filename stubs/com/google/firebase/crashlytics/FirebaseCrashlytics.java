package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics, which is not served here: it keeps the log lines, custom keys
 * and recorded exceptions in memory instead of sending them, and only while collection is enabled.
 */
public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private static final int MAX_LOGS = 64;

    /**
     * Starts off, so nothing is kept until collection is enabled, whereas Crashlytics collects by
     * default.
     */
    private boolean enabled;
    private final List<String> logs = new ArrayList<>();
    private final Map<String, Object> keys = new LinkedHashMap<>();
    private final List<Throwable> exceptions = new ArrayList<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCrashlyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public synchronized void log(String message) {
        if (!enabled) return;
        // Keeps only the newest 64 lines.
        if (logs.size() == MAX_LOGS) logs.remove(0);
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, Object value) {
        if (enabled) keys.put(key, value);
    }

    public synchronized void recordException(Throwable e) {
        if (enabled) exceptions.add(e);
    }
}
