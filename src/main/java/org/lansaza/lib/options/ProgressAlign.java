/*
 * Aligns growing progress items to the center, top or bottom.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Alignment of growing progress items
 */
public enum ProgressAlign implements OptionLabel {
    CENTER,
    TOP,
    BOTTOM
}
