/*
 * Picks the editor preview background: the wallpaper, black, white or a gray.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Background of the editor preview; WP shows the wallpaper
 */
public enum PreviewBg implements OptionLabel {
    WP,
    BLACK,
    DK_GRAY,
    LT_GRAY,
    WHITE
}
