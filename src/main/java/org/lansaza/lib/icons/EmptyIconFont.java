/*
 * IconFont that owns no icons of its own, named "empty" and drawn with the default typeface. It
 * answers getFirstIcon with one fixed IconInfo, built once in the constructor.
 */
package org.lansaza.lib.icons;

import android.graphics.Typeface;

/**
 * The font shown when no icon font could be loaded: no icons of its own, and a blank square as
 * the icon that every lookup falls back to.
 */
class EmptyIconFont extends IconFont {

    private final IconInfo icon = new IconInfo();

    EmptyIconFont() {
        // The default typeface lets callers draw with this font like any other IconFont.
        super("empty", Typeface.DEFAULT);
        icon.setName("");
        // The name is empty and the glyph comes from the system's default font.
        icon.setCode('\u25A1');
    }

    @Override
    public IconInfo getFirstIcon() {
        return icon;
    }
}
