/*
 * Two widget sizing rules; DYNAMIC is the one that isn't held to the placed size.
 */
package org.lansaza.lib.options;

import org.lansaza.lib.utils.OptionLabel;

/**
 * Widget size: LOCK keeps the size taken when placed
 */
public enum WidgetSizeMode implements OptionLabel {
    LOCK,
    DYNAMIC
}
