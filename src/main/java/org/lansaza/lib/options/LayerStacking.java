/*
 * Picks whether a stack layer lines up its children vertically or horizontally, and how it aligns
 * them across that line.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Direction and alignment of the children of a stack layer
 */
public enum LayerStacking implements OptionLabel {
    VERTICAL_LEFT,
    VERTICAL_CENTER,
    VERTICAL_RIGHT,
    HORIZONTAL_TOP,
    HORIZONTAL_CENTER,
    HORIZONTAL_BOTTOM
}
