/*
 * Lists the four scroll directions a SCROLL_END touch can react to.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Direction of the scroll that triggers a SCROLL_END touch
 */
public enum ScrollDirection implements OptionLabel {
    RIGHT,
    LEFT,
    TOP,
    BOTTOM
}
