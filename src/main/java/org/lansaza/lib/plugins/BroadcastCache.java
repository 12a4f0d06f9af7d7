/*
 * A cache that maps a lowercased listener name to its lowercased keys, each holding a timestamped
 * BroadcastEntry, and drops entries after six days. The three methods here all lock on the static
 * TAG string, so they are serialized across every instance.
 */
package org.lansaza.lib.plugins;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import org.lansaza.lib.KLog;

public class BroadcastCache extends HashMap<String, HashMap<String, BroadcastEntry>> {
    private static final String TAG = KLog.tagFor(BroadcastCache.class);

    /**
     * Expired types are gathered first and removed afterwards, and emptied listeners are removed
     * after the outer loop, because removing from a HashMap while iterating its keySet throws
     * ConcurrentModificationException.
     */
    public void removeExpired() {
        long now = System.currentTimeMillis();
        ArrayList<String> emptyListeners = new ArrayList<>();
        ArrayList<String> oldTypes = new ArrayList<>();
        synchronized (TAG) {
            for (String listener : keySet()) {
                oldTypes.clear();
                HashMap<String, BroadcastEntry> entries = get(listener);
                for (String type : entries.keySet()) {
                    long diff = now - entries.get(type).getTimestamp();
                    // Entries older than 6 days expire
                    if (diff > 518400000L) {
                        oldTypes.add(type);
                    }
                }
                for (String type : oldTypes) {
                    entries.remove(type);
                }
                // A listener whose map was already empty is dropped as well.
                if (entries.size() == 0) {
                    emptyListeners.add(listener);
                }
            }
            for (String listener : emptyListeners) {
                remove(listener);
            }
        }
    }

    @Nullable
    public BroadcastEntry getEntry(String listener, String key) {
        // Null or empty arguments return null without taking the lock.
        if (TextUtils.isEmpty(listener) || TextUtils.isEmpty(key)) {
            return null;
        }

        // Lowercasing matches the keys stored by putEntry, so lookups ignore case.
        listener = listener.toLowerCase();
        key = key.toLowerCase();

        synchronized (TAG) {
            if (containsKey(listener)) {
                return get(listener).get(key);
            }
            return null;
        }
    }

    /**
     * Returns true when the key is new for that listener; otherwise it returns whatever
     * BroadcastEntry.update reports for the new value.
     */
    public boolean putEntry(String listener, String key, String value) {
        listener = listener.toLowerCase();
        key = key.toLowerCase();

        synchronized (TAG) {
            HashMap<String, BroadcastEntry> entries = get(listener);
            if (entries == null) {
                entries = new HashMap<>();
                put(listener, entries);
            }
            if (!entries.containsKey(key)) {
                entries.put(key, new BroadcastEntry(key, value));
                return true;
            } else {
                return entries.get(key).update(value);
            }
        }
    }

}
