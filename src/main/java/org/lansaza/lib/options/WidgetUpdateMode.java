/*
 * Three update speeds for widgets: DEFAULT, FAST and SLOW.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Widget update frequency
 */
public enum WidgetUpdateMode implements OptionLabel {
    DEFAULT,
    FAST,
    SLOW
}
