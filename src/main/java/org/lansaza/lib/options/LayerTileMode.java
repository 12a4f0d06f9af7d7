/*
 * Picks how the root overlap layer tiles: normal, mirrored or repeated.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Tiling of the root overlap layer
 */
public enum LayerTileMode implements OptionLabel {
    NORMAL,
    MIRROR,
    REPEAT
}
