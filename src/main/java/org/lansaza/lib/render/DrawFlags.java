/*
 * Collects requested drawing features as OR-ed bits; has() is true only when every bit of the
 * given mask is already set.
 */
package org.lansaza.lib.render;

/**
 * The drawing features a module requested with {@link RenderModule#requestFeature(int, boolean)},
 * as a bit set (2 asks for a drawing canvas of its own, for blend modes).
 */
public class DrawFlags {

    private int flags = 0;

    public boolean has(int flag) {
        return (flags & flag) == flag;
    }

    public void add(int flag) {
        flags |= flag;
    }
}
