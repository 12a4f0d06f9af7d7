/*
 * Holds one broadcast variable's current value and the time it was last written, so callers can
 * tell whether a new value changes anything and can drop entries that stopped arriving.
 */
package org.lansaza.lib.plugins;

/**
 * One variable sent by a broadcast: its key, its last value and when that value last changed.
 * A value holding a formula ($...$) is not plain: it is evaluated where it is read.
 */
public class BroadcastEntry {
    // Entries untouched for 6 days expire, as in BroadcastCache
    private static final long MAX_AGE = 6 * 24 * 3600 * 1000L;

    private String data;
    private long timestamp;

    public BroadcastEntry(String key, String data) {
        this.data = data;
        this.timestamp = System.currentTimeMillis();
    }

    public String getData() {
        return data;
    }

    public String getValue() {
        return data;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public boolean isPlain() {
        // A null value counts as plain, while a single '$' anywhere in the value is enough to make
        // it not plain.
        return data == null || data.indexOf('$') < 0;
    }

    public boolean isExpired(long now) {
        // The test is strictly greater, so an entry exactly MAX_AGE (518,400,000 ms) old is still
        // live.
        return now - timestamp > MAX_AGE;
    }

    /**
     * Stores a new value; true when it differs from the one held.
     */
    public boolean update(String value) {
        // The timestamp is refreshed even when the value is unchanged, so repeated identical
        // broadcasts keep the entry from expiring.
        timestamp = System.currentTimeMillis();
        if (data == null ? value == null : data.equals(value)) {
            return false;
        }
        data = value;
        return true;
    }
}
