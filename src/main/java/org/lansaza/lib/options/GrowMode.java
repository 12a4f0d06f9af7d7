/*
 * Picks whether only the current item of a series grows or the items grow progressively.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Which items of a series grow
 */
public enum GrowMode implements OptionLabel {
    CURRENT,
    PROGRESSIVE
}
