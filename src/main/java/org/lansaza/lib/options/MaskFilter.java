/*
 * Lists how a module masks what lies below it. Predicates group the background masks, the blurred
 * one, and any mask at all.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * How a module masks what is drawn below it. BACKGROUND and BLURRED show the background (plain or
 * blurred) through the module; CLIP_ALL and CLIP_NEXT clip the modules below or the next one.
 */
public enum MaskFilter implements OptionLabel {
    NONE,
    BACKGROUND,
    BLURRED,
    CLIP_ALL,
    CLIP_NEXT;

    /**
     * @return true if the module shows the background through it
     */
    public boolean isBgMask() {
        return this == BACKGROUND || this == BLURRED;
    }

    public boolean hasBlur() {
        // BLURRED is the only mode with a blur, and it also counts as a background mask.
        return this == BLURRED;
    }

    public boolean isMasked() {
        return this != NONE;
    }
}
