package org.lansaza.lib.render;

import org.lansaza.lib.KLog;

/**
 * Bit set of preset flags, combined with OR and never cleared except by clear.
 */
public class PresetInfoFlags {

    public static final int flagNone = 0;

    /**
     * This flag is true if this preset is not including resources
     */
    public static final int flagValue2 = 2;

    /**
     * This flag is true if this preset is compressed
     */
    public static final int flagValue8 = 8;

    private static final String logTag = KLog.tagFor(PresetInfoFlags.class);

    private int bits = 0;

    protected PresetInfoFlags() {
    }

    public PresetInfoFlags(PresetInfo info) {
        this.bits = info.getFlags();
    }

    protected PresetInfoFlags(int flags) {
        this.bits = flags;
    }

    public PresetInfoFlags addFlags(int flags) {
        this.bits = this.bits | flags;
        return this;
    }

    public void clear() {
        bits = flagNone;
    }

    /**
     * Returnd true if the build has the given flag set
     *
     * @param flag the features
     * @return true if the build has the given feature set.
     */
    public boolean hasFlags(int flag) {
        // True only when every bit of flag is set, and flag 0 is always false. With bits 10, flag
        // 2 gives true and flag 6 gives false.
        return bits != flagNone && flag != flagNone && (bits & flag) == flag;
    }

    public int getFlags() {
        return bits;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PresetInfoFlags && bits == ((PresetInfoFlags) o).bits;
    }

}
