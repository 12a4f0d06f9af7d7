/*
 * Keeps broadcast entries in a two-level map, from lowercased target to lowercased event to
 * BroadcastEntry. register creates or updates entries, getEntry looks them up case-insensitively,
 * and removeExpired drops expired entries and then any target left empty. mergeFrom copies another
 * registry's data through register and then prunes. Every method locks on the static TAG string,
 * so all registries share one lock.
 */
package org.lansaza.lib.plugins;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;

import org.lansaza.lib.KLog;

public class BroadcastRegistry extends HashMap<String, HashMap<String, BroadcastEntry>> {

    private final static String TAG = KLog.tagFor(BroadcastRegistry.class);

    public BroadcastRegistry() {
    }

    public void removeExpired() {
        // One timestamp for the whole sweep, so every entry is judged against the same instant.
        long now = System.currentTimeMillis();
        ArrayList<String> emptyPackages = new ArrayList<>();
        ArrayList<String> expiredKeys = new ArrayList<>();
        // Keys are collected first and removed after each loop, because removing from a HashMap
        // while iterating its keySet would throw ConcurrentModificationException.
        synchronized (TAG) {
            for (String type : keySet()) {
                expiredKeys.clear();
                HashMap<String, BroadcastEntry> packages = get(type);
                if (packages == null) {
                    continue;
                }
                for (String key : packages.keySet()) {
                    BroadcastEntry broadcastEntry = packages.get(key);
                    if (broadcastEntry != null && broadcastEntry.isExpired(now)) {
                        expiredKeys.add(key);
                    }
                }
                for (String key : expiredKeys) {
                    packages.remove(key);
                }
                // A target whose map is now empty, including one that was already empty, is
                // removed after the outer loop; a target mapped to null is skipped and kept.
                if (packages.size() == 0) {
                    emptyPackages.add(type);
                }
            }
            for (String type : emptyPackages) {
                remove(type);
            }
        }
    }

    @Nullable
    public BroadcastEntry getEntry(String target, String event) {
        // A null or empty argument returns null before any lowercasing.
        if (TextUtils.isEmpty(target) || TextUtils.isEmpty(event)) {
            return null;
        }

        // Lowercasing makes lookups case-insensitive: an entry registered for "Music" and "Play"
        // is found by getEntry("MUSIC", "play").
        String type = target.toLowerCase();
        String key = event.toLowerCase();
        synchronized (TAG) {
            if (!containsKey(type)) {
                return null;
            }
            return get(type).get(key);
        }
    }

    public boolean register(String target, String event, String data) {
        String type = target.toLowerCase();
        String key = event.toLowerCase();
        synchronized (TAG) {
            HashMap<String, BroadcastEntry> packages = get(type);
            if (packages == null) {
                packages = new HashMap<>();
                put(type, packages);
            }
            // A new key returns true; for an existing key the result is whatever
            // BroadcastEntry.update returns.
            if (!packages.containsKey(key)) {
                packages.put(key, new BroadcastEntry(key, data));
                return true;
            } else {
                return packages.get(key).update(data);
            }
        }
    }

    public void mergeFrom(BroadcastRegistry other) {
        if (other == null) {
            return;
        }
        // register takes the same monitor again, which Java's reentrant locks allow; removeExpired
        // runs after the lock is released and acquires it itself.
        synchronized (TAG) {
            for (String type : other.keySet()) {
                HashMap<String, BroadcastEntry> map = other.get(type);
                if (map == null)
                    continue;
                for (String name : map.keySet()) {
                    BroadcastEntry entry = map.get(name);
                    if (entry == null)
                        continue;
                    register(type, name, entry.getData());
                }
            }
        }
        removeExpired();
    }

}
