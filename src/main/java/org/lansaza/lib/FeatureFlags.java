/*
 * Keeps all flags in one long that grows only by bitwise OR. add, addFlag and addFeatures are the
 * same operation, and merge ORs in another set's bits. A query needs every bit of the mask it is
 * asked about. Two sets are equal when their longs are equal, whatever order the bits were added
 * in.
 */
package org.lansaza.lib;

/**
 * Bit set of the features a preset or a module uses (gyro, clock rotation, calendar, phone,
 * bluetooth...), from which the permissions and sensors it needs are told. Bits are only added,
 * never removed except by clear.
 */
public class FeatureFlags {

    /**
     * The features of nothing, for example of a preset not loaded yet.
     */
    public static final FeatureFlags NONE = new FeatureFlags();

    private long flags = 0;

    public FeatureFlags() {
    }

    public void clear() {
        flags = 0;
    }

    public FeatureFlags add(long flags) {
        this.flags |= flags;
        return this;
    }

    public FeatureFlags addFlag(long flag) {
        return add(flag);
    }

    public FeatureFlags addFeatures(long features) {
        return add(features);
    }

    /**
     * A null source adds nothing.
     */
    public FeatureFlags merge(FeatureFlags other) {
        if (other != null) {
            add(other.flags);
        }
        return this;
    }

    public long getFlags() {
        return flags;
    }

    /**
     * True only when every bit of flag is set; flag 0 is always false.
     */
    public boolean hasFlag(long flag) {
        // With flags 0b0110, hasFlag(0b0010) is true, but hasFlag(0b0011) is false because bit 0
        // is not set.
        return flag != 0 && (flags & flag) == flag;
    }

    public boolean has(long flag) {
        return hasFlag(flag);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlags && flags == ((FeatureFlags) o).flags;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(flags);
    }
}
